/*
 * Holds a message plus the setup of an optional input form: which of the name, mobile, address,
 * custom and user-input fields appear, which are required, and their labels and hints, along with
 * the values entered. The string constructors turn each flag into a boolean: it is true only when
 * its trimmed text equals "1". So "1" and " 1 " give true, while "0", "true" and "" give false.
 * Every constructor sets orderType to "" and notificationResponseType to -1.
 */
package pkg.gappdroid9017;

public class Uff {
    String msg;
    boolean supportsForm;
    String btnText;
    String formFor;

    boolean hasName, nameReqd, hasMobile, mobileReqd, hasAddress, addressReqd;
    String addressHint;
    boolean hasCustomField, customReqd;
    String customLabel, customHint;
    boolean hasUserInputField, userInputReqd;
    String userInputLabel, userInputHint;

    /**
     * No constructor sets these entered values, so they start null.
     */
    String nameVal, mobileVal, addressVal, customVal, userInputVal;

    String orderType;

    int notificationResponseType;

    /**
     * Leaves msg, addressHint, labels and hints null and every flag false.
     */
    Uff() {
        orderType = "";
        notificationResponseType = -1;
    }

    /**
     * Sets only the form switch and message; btnText, labels and hints stay null, and every field
     * flag stays false.
     */
    Uff(boolean supportsFormIn, String msgIn) {
        supportsForm = supportsFormIn;
        msg = msgIn;
        addressHint = "";
        orderType = "";
        notificationResponseType = -1;
    }

    /**
     * Matches the next constructor except that addressHint is fixed to "" instead of taken from a
     * parameter.
     */
    Uff(String msgIn, String supportsFormIn, String btnTextIn, String formForIn,
            String hasNameIn, String nameReqdIn,
            String hasMobileIn, String mobileReqdIn,
            String hasAddressIn, String addressReqdIn,
            String hasCustomIn, String customReqdIn, String customLabelIn, String customHintIn,
            String hasUserInputIn, String userInputReqdIn, String userInputLabelIn, String userInputHintIn) {

        msg = msgIn;
        // Trimming before the comparison lets padded flags such as "1 " count as true; a null flag
        // string throws NullPointerException here.
        supportsForm = supportsFormIn.trim().equals("1");
        btnText = btnTextIn;
        formFor = formForIn;

        hasName = hasNameIn.trim().equals("1");
        nameReqd = nameReqdIn.trim().equals("1");
        hasMobile = hasMobileIn.trim().equals("1");
        mobileReqd = mobileReqdIn.trim().equals("1");
        hasAddress = hasAddressIn.trim().equals("1");
        addressReqd = addressReqdIn.trim().equals("1");
        addressHint = "";

        hasCustomField = hasCustomIn.trim().equals("1");
        customReqd = customReqdIn.trim().equals("1");
        customLabel = customLabelIn; customHint = customHintIn;

        hasUserInputField = hasUserInputIn.trim().equals("1");
        userInputReqd = userInputReqdIn.trim().equals("1");
        userInputLabel = userInputLabelIn; userInputHint = userInputHintIn;

        orderType = "";
        notificationResponseType = -1;
    }

    Uff(String msgIn, String supportsFormIn, String btnTextIn, String formForIn,
                     String hasNameIn, String nameReqdIn,
                     String hasMobileIn, String mobileReqdIn,
                     String hasAddressIn, String addressReqdIn, String addressHintIn,
                     String hasCustomIn, String customReqdIn, String customLabelIn, String customHintIn,
                     String hasUserInputIn, String userInputReqdIn, String userInputLabelIn, String userInputHintIn) {

        msg = msgIn;
        supportsForm = supportsFormIn.trim().equals("1");
        btnText = btnTextIn;
        formFor = formForIn;

        hasName = hasNameIn.trim().equals("1");
        nameReqd = nameReqdIn.trim().equals("1");
        hasMobile = hasMobileIn.trim().equals("1");
        mobileReqd = mobileReqdIn.trim().equals("1");
        hasAddress = hasAddressIn.trim().equals("1");
        addressReqd = addressReqdIn.trim().equals("1");
        // The only constructor that takes the address hint from its caller.
        addressHint = addressHintIn;

        hasCustomField = hasCustomIn.trim().equals("1");
        customReqd = customReqdIn.trim().equals("1");
        customLabel = customLabelIn; customHint = customHintIn;

        hasUserInputField = hasUserInputIn.trim().equals("1");
        userInputReqd = userInputReqdIn.trim().equals("1");
        userInputLabel = userInputLabelIn; userInputHint = userInputHintIn;

        orderType = "";
        notificationResponseType = -1;
    }
}
