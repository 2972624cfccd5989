/*
 * Base for collected data items. An item's identity is its id, used for equality and hashing, and
 * it also holds a rule id and a schedule; subclasses supply getData. The helpers build records
 * that start with the current time, converted by DateTimeUtils to Windows time and written as a
 * little-endian long, followed by one value. init and cleanup are empty hooks that the engine
 * calls around scheduling.
 */
package net.quaritor.mobicontrol.datacollection.items;

import java.io.IOException;

import net.quaritor.comm.misc.SotiDataBuffer;
import net.quaritor.mobicontrol.hardware.HardwareException;
import net.quaritor.mobicontrol.schedule.Schedule;
import net.quaritor.mobicontrol.util.Assert;
import net.quaritor.mobicontrol.util.DateTimeUtils;

public abstract class CollectedItem {

	private int ruleId;

	private Schedule schedule;

	private final int id;

	CollectedItem(int id) {
		this.id = id;
	}

	public abstract SotiDataBuffer getData() throws IOException, HardwareException;

	@Override
	public String toString() {
		return String.format("%s id[%d] ruleId[%d]", getClass().getSimpleName(), getId(), getRuleId());
	}

	/**
	 * Rule id and schedule are ignored; the same concrete class and the same id are enough for
	 * equality.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		CollectedItem that = (CollectedItem) o;

		return id == that.id;

	}

	@Override
	public int hashCode() {
		return id;
	}

	/**
	 * The buffer's byte order is saved and restored, so only the timestamp is forced little-endian
	 * and later writes use the caller's setting.
	 */
	protected SotiDataBuffer serializeTime(long time, SotiDataBuffer buf) throws IOException {
		final boolean bigEnd = buf.isBigEndian();

		time = DateTimeUtils.convertJavaTimeToWindowsTime(time);
		buf.setBigEndian(false);
		buf.writeLong(time);
		buf.setBigEndian(bigEnd);

		return buf;
	}

	public int getId() {
		return id;
	}

	/**
	 * A single byte has no byte order, so the record is an 8-byte time plus 1 byte.
	 */
	protected SotiDataBuffer serializeTimeAndByte(int value) throws IOException {
		SotiDataBuffer buf = new SotiDataBuffer();

		serializeTime(System.currentTimeMillis(), buf);

		buf.writeByte(value);

		return buf;
	}

	/**
	 * The whole buffer is switched to little-endian so the int follows in the same order as the
	 * time, giving 8 + 4 = 12 bytes, and its original order is restored afterward.
	 */
	protected SotiDataBuffer serializeTimeAndInt(int value) throws IOException {
		SotiDataBuffer buf = new SotiDataBuffer();
		boolean bigEnd = buf.isBigEndian();
		buf.setBigEndian(false);

		serializeTime(System.currentTimeMillis(), buf);

		buf.writeInt(value);

		buf.setBigEndian(bigEnd);

		return buf;
	}

	/**
	 * Written in the buffer's current byte order, with no timestamp.
	 */
	protected SotiDataBuffer serializeFloat(float value, SotiDataBuffer buf) throws IOException {
		buf.writeFloat(value);

		return buf;
	}

	protected SotiDataBuffer serializeDouble(double value, SotiDataBuffer buf) throws IOException {
		buf.writeDouble(value);

		return buf;
	}

	/**
	 * The string is written in the buffer's default byte order after the little-endian time.
	 */
	protected SotiDataBuffer serializeTimeAndString(String value) throws IOException {
		SotiDataBuffer buf = new SotiDataBuffer();

		serializeTime(System.currentTimeMillis(), buf);

		buf.writeString(value);

		return buf;
	}

	/**
	 * Works like the int version: 8 + 8 = 16 bytes, all little-endian.
	 */
	protected SotiDataBuffer serializeTimeAndLong(long value) throws IOException {
		SotiDataBuffer buf = new SotiDataBuffer();
		boolean bigEnd = buf.isBigEndian();
		buf.setBigEndian(false);

		serializeTime(System.currentTimeMillis(), buf);

		buf.writeLong(value);

		buf.setBigEndian(bigEnd);

		return buf;
	}

	public void cleanup() {
		// do nothing
	}

	public void init() {
		// do nothing
	}

	public void setRuleId(int ruleId) {
		this.ruleId = ruleId;
	}

	public int getRuleId() {
		return ruleId;
	}

	public Schedule getSchedule() {
		return schedule;
	}

	/**
	 * Null is rejected, so getSchedule returns null only before the first call here.
	 */
	public void setSchedule(Schedule schedule) {
		Assert.notNull(schedule, "schedule parameter can't be null." );
		this.schedule = schedule;
	}
}
