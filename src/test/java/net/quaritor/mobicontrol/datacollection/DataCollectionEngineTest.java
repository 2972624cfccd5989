/*
 * Tests the data collection engine and its cellular traffic collectors with Robolectric's
 * traffic-stats and telephony shadows. traffic() sets the device-wide mobile byte totals and the
 * roaming flag, and collect() reads a collector's output as sent/received. Rules stored as
 * DataCollection.RuleN settings are loaded and scheduled when the service starts. Each rule's runs
 * are kept by the engine's storage processor.
 */
package net.quaritor.mobicontrol.datacollection;

import static net.quaritor.comm.ServerTestSupport.await;
import static net.quaritor.comm.ServerTestSupport.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.time.Duration;

import net.quaritor.comm.misc.SotiDataBuffer;
import net.quaritor.mobicontrol.MobiControlService;
import net.quaritor.mobicontrol.datacollection.items.CollectedItem;
import net.quaritor.mobicontrol.datacollection.items.NetTrafficCellularCollector;
import net.quaritor.mobicontrol.datacollection.items.NetTrafficHomeCollector;
import net.quaritor.mobicontrol.datacollection.items.NetTrafficRoamingCollector;
import net.quaritor.mobicontrol.hardware.TelephonyInfo;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.schedule.Scheduler;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;
import net.quaritor.mobicontrol.transaction.Transaction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
public class DataCollectionEngineTest {

    /**
     * The values are running totals, not increments, so each call replaces the totals the
     * collectors will take differences from.
     */
    private static void traffic(final int rx, final int tx, final boolean roaming) {
        ShadowTrafficStats.setMobileRxBytes(rx);
        ShadowTrafficStats.setMobileTxBytes(tx);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setIsNetworkRoaming(roaming);
    }

    /** @return the bytes sent and received of a traffic collection */
    private static String collect(final CollectedItem item) throws Exception {
        // The buffer is rewound before reading, and a leading long is skipped unchecked. The next
        // two longs are sent and then received bytes: going from 100/10 to 300/40 reads as
        // "30/200".
        final SotiDataBuffer data = item.getData();
        data.rewind();
        data.readLong();
        return data.readLong() + "/" + data.readLong();
    }

    @Test
    public void storedRulesAreScheduledAndCollectedFromTheServicesStartPastAnUnreadableOne() throws Exception {
        traffic(100, 10, false);
        // The second rule carries an extra field after its last number and is expected not to
        // load. The rules before and after it still do, with the last field 1 giving the home
        // collector and 2 the roaming one.
        final String[] rules = {"7,60000,1000,1", "31,60000,1000,1 9", "8,60000,1000,2"};
        for (int i = 0; i < rules.length; i++) {
            get(SettingsStorage.class).setValue(StorageKey.fromString("DataCollection.Rule" + (i + 1)), StorageValue.fromString(rules[i]));
        }
        // Starting the service is what reads the stored rules and schedules them.
        Robolectric.setupService(MobiControlService.class);
        final DataCollectionEngine engine = get(DataCollectionEngine.class);
        final CollectedItem home = engine.findById(NetTrafficHomeCollector.ID, 7);
        final CollectedItem roaming = engine.findById(NetTrafficRoamingCollector.ID, 8);
        assertNull(engine.findById(NetTrafficHomeCollector.ID, 31));

        traffic(400, 30, false);
        // Idling 61 seconds passes one 60000 ms period, so each scheduled rule should store
        // exactly one record. await polls until both records are present.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        await(() -> engine.getStorageProcessor().read(home).size() == 1 && engine.getStorageProcessor().read(roaming).size() == 1);
        // A stored home record is 8 + 16 + 4 + 4 + 4 = 36 bytes long.
        assertEquals(8 + 16 + 4 + 4 + 4, engine.getStorageProcessor().read(home).get(0).length);
    }

    @Test
    public void restartRunsItsTransactionBetweenStopAndStartEvenWhenItThrows() {
        get(SettingsStorage.class).setValue(StorageKey.fromString("DataCollection.Rule1"), StorageValue.fromString("7,60000,1000,2"));
        // The engine is taken without starting the service, so the schedule for rule 7 of kind 2
        // comes only from restart.
        final DataCollectionEngine engine = get(DataCollectionEngine.class);
        try {
            // Inside the transaction the schedule is gone, which shows stop has run. After the
            // IOException escapes the schedule exists again, so start runs even when the
            // transaction throws.
            engine.restart(new Transaction<IOException>() {
                @Override
                public void run() throws IOException {
                    assertFalse(get(Scheduler.class).exists("DATA_COLLECTION_7_2"));
                    throw new IOException("failed");
                }
            });
            fail();
        } catch (IOException expected) {
            assertTrue(get(Scheduler.class).exists("DATA_COLLECTION_7_2"));
        }
    }

    @Test
    public void eachCollectionHoldsTheTrafficSinceTheLastAndRoamingChangesFoldItPerKind() throws Exception {
        traffic(100, 10, false);
        final NetTrafficCellularCollector home = new NetTrafficHomeCollector(get(MessageBus.class), get(TelephonyInfo.class), get(Logger.class));
        final NetTrafficCellularCollector roaming = new NetTrafficRoamingCollector(get(MessageBus.class), get(TelephonyInfo.class), get(Logger.class));
        // init records the current totals, 100/10, as the starting point for the first collection.
        home.init();
        roaming.init();

        traffic(300, 40, false);
        assertEquals("30/200", collect(home));
        traffic(50, 5, false);
        // The totals fall from 300/40 to 50/5, and the collection reports the new totals, 5/50,
        // rather than a negative difference.
        assertEquals("5/50", collect(home));

        traffic(80, 15, false);
        get(MessageBus.class).sendMessage(Message.forDestinationAndAction("net.quaritor.mobicontrol.in.roaming", "on"));
        traffic(180, 25, true);
        assertEquals("10/30", collect(home));
        // The roaming collector counts from 80/15 to 180/25, which gives 10/100.
        assertEquals("10/100", collect(roaming));
    }
}
