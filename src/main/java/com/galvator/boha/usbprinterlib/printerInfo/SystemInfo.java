/*
 * Carries version data for a service and a library, plus build info, a version name and code, and
 * an operation mode, and moves it between processes as an Android Parcelable inside a Message
 * Bundle. Version parses and orders dotted major.minor.patch triples, and SystemInfo holds two of
 * them next to the other fields. writeMessage stores the object under PARCEL_KEY and fromMessage
 * reads it back, so both sides must use that key. writeToParcel and the Parcel constructor must
 * also keep the same field order. The operation mode is the only field that can change after
 * construction.
 */
package com.galvator.boha.usbprinterlib.printerInfo;

import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;

import com.galvator.boha.usbprinterlib.interfaces_private.IConfiguration;

import java.util.Arrays;
import java.util.List;

public class SystemInfo implements Parcelable {


    /**
     * Immutable three-part version; the Parcel constructor reads the ints in the same order
     * writeToParcel writes them, and compareTo orders versions numerically field by field.
     */
    static public class Version implements Parcelable, Comparable<Version> {

        public final int major;
        public final int minor;
        public final int patch;

        public Version(int major, int minor, int patch) {

            this.major = major;
            this.minor = minor;
            this.patch = patch;
        }

        public static Version fromString(String stringVersion) {

            if (stringVersion == null) {
                return null;
            }

            final List<String> vElements = Arrays.asList( stringVersion.trim().split("\\.") );

            int major = 0;
            int minor = 0;
            int patch = 0;

            if (vElements.size() >= 1) {
                try {
                    major = Integer.parseInt(vElements.get(0));
                } catch (Exception ex) {
                    return null;
                }
            }
            if (vElements.size() >= 2) {
                try {
                    minor = Integer.parseInt(vElements.get(1));
                } catch (Exception ex) {
                    return null;
                }
            }
            if (vElements.size() >= 3) {
                try {
                    patch = Integer.parseInt(vElements.get(2));
                } catch (Exception ex) {
                    return null;
                }
            }

            return new Version(major, minor, patch);
        }

        @Override
        public String toString() {

            return String.format("%d.%d.%d", major, minor, patch);
        }


        // parcelable
        public static final Creator<Version> CREATOR = new Creator<Version>() {
            @Override
            public Version createFromParcel(Parcel in) {
                return new Version(in);
            }

            @Override
            public Version[] newArray(int size) {
                return new Version[size];
            }
        };
        protected Version(Parcel in) {
            major = in.readInt();
            minor = in.readInt();
            patch = in.readInt();
        }
        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeInt(major);
            parcel.writeInt(minor);
            parcel.writeInt(patch);
        }
        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Null sorts below every version. Fields are compared as numbers, so 1.10.0 against 1.9.5
         * stops at the minor part (10 > 9) and returns 1, where a string comparison would order
         * them the other way.
         */
        @Override
        public int compareTo(Version ver2) {

            if (ver2 == null) {
                return 1;
            }
            int res;

            // compare major versions
            res = cmp( this.major, ver2.major);
            if (res != 0) {
                return res;
            }

            // compare minor versions
            res = cmp( this.minor, ver2.minor);
            if (res != 0) {
                return res;
            }

            // compare patch versions
            res = cmp( this.patch, ver2.patch);
            return res;
        }

        /**
         * Returns only -1, 0 or 1 rather than a difference, so the sign stays right even for
         * values far enough apart to overflow a subtraction.
         */
        private static int cmp(int n1, int n2) {

            if (n1 > n2) {
                return 1;
            }
            if (n1 < n2) {
                return -1;
            }
            return 0;
        }

    }

    public enum OperMode {
        Undefined,
        USB,
        Wireless
     }

    public final Version serviceVersion;
    public final Version libVersion;
    public final IConfiguration.BuildInfo buildInfo;
    public final String versionName;
    public final int versionCode;

    /**
     * Null after construction and set through setOperationMode; writeToParcel sends null as
     * Undefined, so after a parcel round trip a null mode comes back as Undefined.
     */
    public OperMode operationMode;

    public SystemInfo(
            Version serviceVersion, Version libVersion, IConfiguration.BuildInfo buildInfo, String versionName, int versionCode) {

        this.serviceVersion = serviceVersion;
        this.libVersion = libVersion;
        this.buildInfo = buildInfo;
        this.versionName = versionName;
        this.versionCode = versionCode;

        this.operationMode = null;
    }

    // Message support

    protected static final String PARCEL_KEY = "KEY_SYSTEM_INFO";

    /**
     * Replaces the message's data with a new Bundle holding this object under PARCEL_KEY, clears
     * arg1, and returns the same message instance so calls can be chained.
     */
    public Message writeMessage(Message message) {

        Bundle bundle = new Bundle();

        bundle.putParcelable(PARCEL_KEY, this);
        message.setData(bundle);
        message.arg1 = 0;

        return message;
    }

    public static SystemInfo fromMessage(Message message) {

        Bundle bundle = message.getData();

        // The Bundle needs this class loader to resolve the Parcelable classes when it unparcels;
        // getParcelable yields null when nothing is stored under PARCEL_KEY.
        bundle.setClassLoader(SystemInfo.class.getClassLoader());

        return bundle.getParcelable(PARCEL_KEY);
    }

    // == Parcelable interface ==

    public static final Creator<SystemInfo> CREATOR = new Creator<SystemInfo>() {
        @Override
        public SystemInfo createFromParcel(Parcel in) {
            return new SystemInfo(in);
        }

        @Override
        public SystemInfo[] newArray(int size) {
            return new SystemInfo[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them, so any change to one must be
     * mirrored in the other; SystemInfoEx reads its extra fields right after the last one read
     * here.
     */
    protected SystemInfo(Parcel in) {

        serviceVersion = in.readParcelable(Version.class.getClassLoader());
        libVersion = in.readParcelable(Version.class.getClassLoader());
        // The hash comes before the time in the parcel, while the BuildInfo constructor takes time
        // first, so the two arguments are passed in swapped order below.
        String build_hash = in.readString();
        String build_time = in.readString();
        buildInfo = new IConfiguration.BuildInfo(build_time, build_hash);
        versionName = in.readString();
        versionCode = in.readInt();

        String operModeName = in.readString();

        OperMode oper_mode = OperMode.valueOf(operModeName);
        operationMode = (oper_mode == null)
                ? OperMode.Undefined : oper_mode;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {

        // Each Version is written with its class name so the reader can find its CREATOR.
        // buildInfo must be non-null here because its fields are read directly.
        parcel.writeParcelable( serviceVersion, i);
        parcel.writeParcelable( libVersion, i);
        parcel.writeString( buildInfo.build_hash);
        parcel.writeString( buildInfo.build_time);
        parcel.writeString( versionName);
        parcel.writeInt( versionCode);

        String operModeName = (operationMode == null)
                ? OperMode.Undefined.name() : operationMode.name();
        parcel.writeString( operModeName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // = Class =

    public String getBuildHashShort() {

        // Yields the first seven characters of the build hash, or the whole hash if it is seven
        // characters or fewer; null when there is no build info or no hash.
        String build_hash = (this.buildInfo == null)
                ? null : this.buildInfo.build_hash;

        if ((build_hash != null) && (build_hash.length() > 7)) {
            build_hash = build_hash.substring(0, 7);
        }

        return build_hash;
    }

    public void setOperationMode(OperMode operationMode) {
        this.operationMode = operationMode;
    }

    public String debugDescription() {

        StringBuilder builder = new StringBuilder();
        builder.append("SystemInfo:\n");
        builder.append("\toperationMode:" + operationMode + "\n");
        builder.append("\tversionCode:" + versionCode + "\n");
        builder.append("\tversionName:" + versionName + "\n");
        builder.append("\tbuildInfo:" + buildInfo + "\n");
        builder.append("\tlibVersion:" + ((libVersion == null) ? "?" : libVersion.toString()) + "\n");
        builder.append("\tserviceVersion:" + ((serviceVersion != null) ? serviceVersion.toString() : "?") + "\n");
        return builder.toString();
    }

    @Override
    public String toString() {
        return "SystemInfo{"
                + "serviceVersion=" + serviceVersion
                + ", libVersion=" + libVersion
                + ", buildInfo='" + buildInfo + '\''
                + ", versionName='" +versionName + '\''
                + ", versionCode=" + versionCode
                + ", operationMode=" + operationMode + '}';
    }

    public String toShortString() {
        return "[" + versionName + " (" + versionCode + ")]"
               + " -- " + buildInfo;
    }

}
