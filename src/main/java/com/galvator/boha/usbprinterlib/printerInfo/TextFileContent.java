/*
 * Holds either a text result or an error code with its description, and moves it across processes
 * inside a Message Bundle. An error code of 0 means success, and isSuccess, shortString and
 * description all test it to choose between text and error output. makeMessage and fromMessage
 * share PARCEL_KEY. writeToParcel and the Parcel constructor must keep the same order: text, code,
 * error text.
 */
package com.galvator.boha.usbprinterlib.printerInfo;

import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;

import com.galvator.boha.usbprinterlib.common.PRNx;

public class TextFileContent implements Parcelable {

    public final String text;
    public final int errorCode;
    public final String errorText;

    public TextFileContent(String text, int errorCode, String errorText) {

        this.text = text;
        this.errorCode = errorCode;
        this.errorText = errorText;
    }

    /**
     * Success result: error code 0 and no error text.
     */
    public TextFileContent(String text) {

        this.text = text;
        this.errorCode = 0;
        this.errorText = null;
    }

    /**
     * Error-only result whose error text is looked up from the code through PRNx.StatusToString.
     */
    public TextFileContent(int errorCode) {

        this.text = null;
        this.errorCode = errorCode;
        this.errorText = PRNx.StatusToString(errorCode);
    }

    public TextFileContent(int errorCode, String errorText) {

        this.text = null;
        this.errorCode = errorCode;
        this.errorText = errorText;
    }

    static final String PARCEL_KEY = "KEY_PRINT_PARAMETERS";

    /**
     * A null message fails at once with AssertionError. The class loader is set so the Bundle can
     * resolve this class when it unparcels.
     */
    public static TextFileContent fromMessage(Message message) {

        if (message == null) {
            throw new AssertionError();
        }

        Bundle bundle = message.getData();

        bundle.setClassLoader(TextFileContent.class.getClassLoader());

        return bundle.getParcelable(PARCEL_KEY);
    }

    public Message makeMessage(int messageCode) {

        Bundle bundle = new Bundle();

        bundle.putParcelable(PARCEL_KEY, this);

        // Obtains a Message with no target handler and the given code as its what field; the
        // caller must set a target or send it through a Messenger.
        Message message = Message.obtain(null, messageCode);

        message.setData(bundle);
        message.arg1 = 0;
        message.arg2 = 0;

        return message;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    // parcelable interface

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString( this.text);
        parcel.writeInt( this.errorCode);
        parcel.writeString( this.errorText);
    }

    public static final Parcelable.Creator<TextFileContent> CREATOR = new Parcelable.Creator<TextFileContent>() {

        @Override
        public TextFileContent createFromParcel(Parcel in) {
            return new TextFileContent(in);
        }

        @Override
        public TextFileContent[] newArray(int size) {
            return new TextFileContent[size];
        }
    };

    protected TextFileContent(Parcel in) {
        this.text = in.readString();
        this.errorCode = in.readInt();
        this.errorText = in.readString();
    }

    /**
     * On failure returns the fixed text "UNKNOWN" instead of the error details.
     */
    public String shortString() {
        return (errorCode == 0)
                ? this.text : "UNKNOWN";
    }

    public boolean isSuccess() {
        return errorCode == 0;
    }

    public String description() {

        // For example, error code 3 with error text "busy" gives "err:(3) busy"; a null error text
        // prints as "null".
        return (errorCode == 0)
                ? this.text
                : "err:(" + errorCode + ") " + this.errorText
                 ;
    }

    @Override
    public String toString() {
        return "DeviceSerialNumber{"
                + "sn:" + this.text
                + " errorCode:" + this.errorCode
                + " errorText:" + this.errorText
                + '}';
    }

}
