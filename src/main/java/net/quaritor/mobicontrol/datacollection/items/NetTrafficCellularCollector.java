/*
 * Counts mobile bytes sent and received between getData calls, using the telephony traffic
 * counters and roaming on/off messages from the bus. Subclasses decide through getDiff and
 * needToCalculateDifference which traffic is counted in which roaming state. init takes a snapshot
 * of the counters and subscribes to the bus, cleanup unsubscribes, and getData requires init
 * first. Deltas gather traffic from roaming transitions plus the final difference, and are reset
 * after each record.
 */
package net.quaritor.mobicontrol.datacollection.items;

import android.text.TextUtils;

import com.google.inject.Inject;

import java.io.IOException;
import java.util.Date;

import net.quaritor.comm.misc.SotiDataBuffer;
import net.quaritor.mobicontrol.hardware.TelephonyInfo;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.messagebus.MessageListenerException;
import net.quaritor.mobicontrol.util.Assert;

/**
 * Collects mobile traffic information.
 */
public abstract class NetTrafficCellularCollector extends CollectedItem implements MessageListener {

	private final Logger logger;

	private boolean roaming;

	/**
	 * Totals hold the last counter readings used as a baseline; the deltas hold bytes counted
	 * since the last record.
	 */
	private long totalRx = 0; /* total bytes received */
	private long totalTx = 0; /* total bytes transmitted */

	private long deltaRx = 0; /* difference in bytes received  */
	private long deltaTx = 0; /* difference in bytes transmitted  */

	private boolean isInitialized = false;

	private final TelephonyInfo telephonyInfo;
	private final MessageBus messageBus;

	@Inject
	public NetTrafficCellularCollector(MessageBus messageBus, TelephonyInfo telephonyInfo, int id, Logger logger) {
		super(id);
		this.telephonyInfo = telephonyInfo;
		this.messageBus = messageBus;
		this.logger = logger;
	}

	/**
	 * A new value below the previous one is read as a counter restart, so the whole new value
	 * counts: previous 5000, new 1200 gives 1200, while previous 1000, new 1500 gives 500.
	 */
	protected long findDifference(long newVal, long prevVal) {
		return (newVal >= prevVal) ? (newVal - prevVal) : newVal;
	}

	@Override
	public void init() {
		roaming = telephonyInfo.isInRoaming();
		totalRx = telephonyInfo.trafficStatsGetMobileRxBytes();
		totalTx = telephonyInfo.trafficStatsGetMobileTxBytes();
		// Deltas are zeroed so that traffic from before init is never reported.
		deltaTx = deltaRx = 0;

		messageBus.registerListener("net.quaritor.mobicontrol.in.roaming", this);

		isInitialized = true;
	}

	@Override
	public void cleanup() {
		messageBus.unregisterListener("net.quaritor.mobicontrol.in.roaming", this);

		isInitialized = false;
	}

	@Override
	public SotiDataBuffer getData() throws IOException {
		// Fails before init or after cleanup, since isInitialized is only true between them.
		Assert.state(isInitialized, "Item '" + this + "' should be initialized first");

		SotiDataBuffer buf = new SotiDataBuffer();

		// return bytes received and sent since last call
		long totalRxNew = telephonyInfo.trafficStatsGetMobileRxBytes();
		long totalTxNew = telephonyInfo.trafficStatsGetMobileTxBytes();

		boolean isInRoaming = telephonyInfo.isInRoaming();
		// The subclass decides, given the current roaming state, how much of the change since the
		// last reading to add.
		deltaRx += getDiff(totalRxNew, totalRx, isInRoaming);
		deltaTx += getDiff(totalTxNew, totalTx, isInRoaming);

		logger.debug("[dc] %s id[%03d] time[%s] rx[%d] tx[%d]", toString(), getId(),
				(new Date(System.currentTimeMillis())).toLocaleString(),
				deltaRx, deltaTx);

		// Record layout: little-endian time, tx long, rx long, an int 0, the phone number (empty
		// when unknown), then an empty string. Note that tx comes before rx.
		convertToSotiDataBuffer(buf);

		// Once the record is built, the deltas are cleared and the baseline moves to the new
		// readings, so the next call counts only traffic from here on.
		deltaRx = deltaTx = 0;
		totalTx = totalTxNew;
		totalRx = totalRxNew;
		roaming = isInRoaming;

		return buf;
	}

	protected abstract long getDiff(long newTotal, long previousTotal, boolean inRoaming);

	/**
	 * Converts collected delta values into byte stream.
	 *
	 * @param buf container
	 * @throws IOException
	 */
	private void convertToSotiDataBuffer(SotiDataBuffer buf) throws IOException {
		serializeTime(System.currentTimeMillis(), buf);
		buf.writeLong(deltaTx);
		buf.writeLong(deltaRx);
		buf.writeInt(0);

		String phoneNumber = telephonyInfo.getPhoneNumber();
		if (TextUtils.isEmpty(phoneNumber)) {
			phoneNumber = "";
		}
		buf.writeString(phoneNumber);
		buf.writeString("");
	}

	// Verifies if roaming is turned on
	private boolean isActive(String action) {
		return "on".equals(action);
	}

	/**
	 * Tells whether the traffic since the previous totals has to be added to the
	 * deltas when the roaming state changes.
	 *
	 * @param currentRoaming new roaming state
	 * @param previousRoaming roaming state before the change
	 * @return true if the difference has to be calculated
	 */
	protected abstract boolean needToCalculateDifference(boolean currentRoaming, boolean previousRoaming);

	/**
	 * True when the message's state matches the stored one, so repeated messages are ignored; any
	 * action other than "on" counts as off.
	 */
	private boolean isNoActionRequired(String action, boolean oldRoamingState) {
		return isActive(action) == oldRoamingState;
	}

	@Override
	public void receive(Message message) throws MessageListenerException {
		final String action = message.getAction();

		if(! isNoActionRequired(action, roaming)) {
			boolean currentRoaming = isActive(action);

			long newTotalRx = telephonyInfo.trafficStatsGetMobileRxBytes();
			long newTotalTx = telephonyInfo.trafficStatsGetMobileTxBytes();

			// On a transition, traffic since the last reading is added only if the subclass says
			// so. The baseline still moves either way: totals 1000, an "on" at 1500 with true adds
			// 500, and totalRx becomes 1500.
			if (needToCalculateDifference(currentRoaming, roaming)) {
				deltaRx += findDifference(newTotalRx, totalRx);
				deltaTx += findDifference(newTotalTx, totalTx);
			}

			totalRx = newTotalRx;
			totalTx = newTotalTx;
			roaming = currentRoaming;
		}
	}
}
