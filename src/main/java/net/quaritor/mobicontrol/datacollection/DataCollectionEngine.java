/*
 * Listens for startup and agent-wipe bus messages. On startup it loads groups of scheduled items
 * from storage, initialises every collected item and registers it with the collection schedule.
 * Each schedule fire queues a collection on one background thread, and the data it gathers is
 * saved through CollectedDataStorage along with the group's low watermark. A wipe stops
 * collection. The items list is replaced on every start and read by stop and by the lookups, so
 * stop always works on whatever the last start loaded.
 */
package net.quaritor.mobicontrol.datacollection;

import com.google.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import net.quaritor.comm.misc.SotiDataBuffer;
import net.quaritor.mobicontrol.datacollection.items.CollectedItem;
import net.quaritor.mobicontrol.hardware.HardwareException;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.messagebus.MessageListenerException;
import net.quaritor.mobicontrol.messagebus.SubscribeTo;
import net.quaritor.mobicontrol.schedule.ScheduleListener;
import net.quaritor.mobicontrol.transaction.Transaction;
import net.quaritor.mobicontrol.transaction.Transactions;
import net.quaritor.mobicontrol.util.Environment;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SubscribeTo(destinations = {"net.quaritor.mobicontrol.lifecycle.post_startup",
"net.quaritor.mobicontrol.agentWipe"})
public class DataCollectionEngine implements MessageListener {

	private final ScheduledItemsStorage storage;
	private final Logger logger;
	// Not final, because each start replaces it with a fresh list from storage; it starts empty,
	// so a stop before any start does nothing.
	private List<ScheduledItems> items;
	private final CollectionSchedule collectionSchedule;
	private final Executor executor;
	private final CollectedDataStorage processor;

	@Inject
	public DataCollectionEngine(@NotNull final Environment environment,
	                            @NotNull final ScheduledItemsStorage storage,
	                            @NotNull final Logger logger,
	                            @NotNull final CollectionSchedule collectionSchedule) {
		this.storage = storage;
		this.logger = logger;
		items = new ArrayList<>();
		this.collectionSchedule = collectionSchedule;
		// With a single thread, collections run one at a time in the order they fire, never in
		// parallel with each other.
		executor = Executors.newSingleThreadExecutor();
		processor = new CollectedDataStorage(logger, new File(environment.getAppDataTmpFolder()));
	}

	// Because CollectedItem equality is by id only, items with the same id in different groups
	// collapse into one entry here, and HashSet keeps the first one added.
	public Set<CollectedItem> getAllCollectedItems() {
		Set<CollectedItem> allItems = new HashSet<>();
		for (ScheduledItems it : items) {
			for (CollectedItem ci : it.getItems()) {
				allItems.add(ci);
			}
		}
		return allItems;
	}

	// A linear scan that needs both ids to match and returns null if nothing does. Since the set
	// keeps only one item per id, an id that appears again under a different rule id in a later
	// group is not found.
	@Nullable
	public CollectedItem findById(final int itemId, final int ruleId) {
		CollectedItem found = null;
		for (CollectedItem it : getAllCollectedItems()) {
			if (it.getId() == itemId && it.getRuleId() == ruleId) {
				found = it;
				break;
			}
		}
		return found;
	}

	@Override
	public void receive(final Message message) throws MessageListenerException {
		// Every other subscribed destination, which is only post-startup, reloads and restarts
		// collection with a no-op transaction.
		if(message.isSameDestination("net.quaritor.mobicontrol.agentWipe")) {
			stop();
		} else {
			restart(Transactions.noop());
		}
	}

	public CollectedDataStorage getStorageProcessor() {
		return processor;
	}

	/**
	 * Stops all data collection, runs the provided transaction, then reloads
	 * the items list and starts collection again.
	 *
	 * @param runnable transaction to execute
	 * @throws T if an exception occurred while executing the transaction
	 */
	public synchronized <T extends Throwable> void restart(Transaction<T> runnable)  throws T {
		stop();
		try {
			// The finally block makes collection resume even when the transaction throws; the
			// exception still propagates once start returns.
			runnable.run();
		} finally {
			start();
		}
	}

	// Not synchronized itself; it is reached only from restart, which holds the lock. Each item's
	// init runs before it is scheduled, so its first fire sees an initialised item.
	private void start() {
		logger.debug("[dc][DataCollectionEngine] start");
		items  = storage.get();
		for (ScheduledItems scheduledItems : items) {
			for (CollectedItem collectedItem : scheduledItems.getItems()) {
				collectedItem.init();
				collectionSchedule.schedule(collectedItem.getSchedule(), new ScheduleCollectionListener(collectedItem, scheduledItems.getLoWatermark()));
			}
		}
	}

	// Each schedule is cancelled before its item is cleaned up, so no new fires reach a cleaned-up
	// item; tasks already queued on the executor are left alone.
	private synchronized void stop() {
		logger.debug("[DataCollectionEngine][stop] - begin");
		for (ScheduledItems item : items) {
			for (CollectedItem it : item.getItems()) {
				collectionSchedule.cancel(it.getSchedule());
				it.cleanup();
			}
		}
		logger.debug("[DataCollectionEngine][stop] - end");
	}

	protected class ScheduleCollectionListener implements ScheduleListener {

		private final CollectedItem item;
		private final long watermark;
		/**
		 * One Runnable per listener, reused for every fire of this item's schedule.
		 */
		private final Runnable dataCollectionTask = new Runnable() {
			@Override
			public void run() {
				logger.info("[dc] DataCollectionEngine starts collecting date for Item [%s]", item.toString());
				try {
					processDataCollection(item, watermark);
				} catch (IOException e) {
					logger.error("[dc] FIXME: exception", e);
				}
				logger.info("[dc] DataCollectionEngine end collecting date for Schedule [%s]", item.toString());
			}
		};


		ScheduleCollectionListener(CollectedItem item, long watermark) {
			this.item = item;
			this.watermark = watermark;
		}

		@Override
		public void onSchedule() {
			// Only queues the work; collection itself runs on the engine's executor thread.
			executor.execute(dataCollectionTask);
		}

		@Override
		public void onRemove() {
			// do nothing
		}

		/**
		 * A HardwareException is logged and save is still called, with a null buffer. An
		 * IOException from getData or save propagates to the Runnable, which logs it.
		 */
		private void processDataCollection(CollectedItem item, long lowWatermark) throws IOException {
			SotiDataBuffer buffer = null;
			try {
				buffer = item.getData();
				logger.info("[dc] DataCollectionEngine stored [%d] bytes for item [%s]",
						buffer.getLength(), item.toString());
			}
			catch (HardwareException e) {
				logger.warn("[dc] Couldn't collect item [%s]. %s", item.toString(), e.getMessage());
			}
			processor.save(buffer, item, lowWatermark);
		}
	}
}
