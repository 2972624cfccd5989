/*
 * Immutable call rules for incoming and outgoing calls, each a Mode plus a number list copied at
 * construction. The mode queries and the number lookups are separate answers; deciding whether to
 * block a call from the mode and the list membership is left to the callers. With OFF, neither
 * mode query for that direction answers true.
 */
package net.quaritor.mobicontrol.phone;

import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Which calls are allowed: for incoming and for outgoing calls, a list of numbers and whether it
 * is a black list (the numbers are refused) or a white list (only the numbers are allowed).
 */
public class CallPolicy {

    public enum Mode {
        OFF,
        BLACK_LIST,
        WHITE_LIST
    }

    private final Mode incomingMode;
    private final List<String> incomingNumbers;
    private final Mode outgoingMode;
    private final List<String> outgoingNumbers;

    public CallPolicy(final Mode incomingMode, final Collection<String> incomingNumbers,
                      final Mode outgoingMode, final Collection<String> outgoingNumbers) {
        this.incomingMode = incomingMode;
        // Copying the lists means later changes to the caller's collections do not alter the
        // policy.
        this.incomingNumbers = new ArrayList<String>(incomingNumbers);
        this.outgoingMode = outgoingMode;
        this.outgoingNumbers = new ArrayList<String>(outgoingNumbers);
    }

    public static CallPolicy empty() {
        // Both directions OFF with no numbers, so every mode query answers false and every number
        // lookup fails.
        return new CallPolicy(Mode.OFF, Collections.<String>emptyList(), Mode.OFF, Collections.<String>emptyList());
    }

    public boolean isIncomingModeBlackList() {
        return incomingMode == Mode.BLACK_LIST;
    }

    public boolean isIncomingModeWhiteList() {
        return incomingMode == Mode.WHITE_LIST;
    }

    public boolean isOutgoingModeBlackList() {
        return outgoingMode == Mode.BLACK_LIST;
    }

    public boolean isOutgoingModeWhiteList() {
        return outgoingMode == Mode.WHITE_LIST;
    }

    public boolean containsIncomingNumber(final String number) {
        return contains(incomingNumbers, number);
    }

    public boolean containsOutgoingNumber(final String number) {
        return contains(outgoingNumbers, number);
    }

    public boolean isIncomingNumberEmpty() {
        return incomingNumbers.isEmpty();
    }

    public boolean isOutgoingNumberEmpty() {
        return outgoingNumbers.isEmpty();
    }

    private static boolean contains(final List<String> numbers, final String number) {
        for (String listed : numbers) {
            // Matches with PhoneNumberUtils.compare instead of String.equals, so two differently
            // formatted forms of one number can count as equal.
            if (PhoneNumberUtils.compare(listed, number)) {
                return true;
            }
        }
        return false;
    }
}
