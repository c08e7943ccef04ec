package com.zaltatec.sdk.debug;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * What a crash report says of the exception; parcelled to LBSdkCrashReportService in its own process.
 */
public class LBSdkCrashInfo implements Parcelable {
    public static final int TYPE_JAVA_EXCEPTION = 1;
    public static final int TYPE_NATIVE_EXCEPTION = 2;

    public int type;
    public String exceptionClassName;
    public String exceptionMessage;
    public String throwFileName;
    public String throwClassName;
    public String throwMethodName;
    public int throwLineNumber;
    public String stackTrace;

    public LBSdkCrashInfo() {
    }

    /**
     * A Java crash: class and message of the root cause, the throw location from its first frame,
     * and the whole stack trace of the given throwable.
     */
    public LBSdkCrashInfo(Throwable throwable) {
        type = TYPE_JAVA_EXCEPTION;
        Throwable root = throwable;
        // The second test stops at a throwable whose getCause returns itself.
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        exceptionClassName = root.getClass().getName();
        exceptionMessage = root.getMessage();
        StackTraceElement[] frames = root.getStackTrace();
        // A throwable can have an empty stack; then the throw fields stay null and the line number
        // stays 0.
        if (frames != null && frames.length > 0) {
            throwFileName = frames[0].getFileName();
            throwClassName = frames[0].getClassName();
            throwMethodName = frames[0].getMethodName();
            throwLineNumber = frames[0].getLineNumber();
        }
        StringWriter writer = new StringWriter();
        // The trace is printed from the throwable as given, not from root, so every wrapping layer
        // and its causes are kept.
        throwable.printStackTrace(new PrintWriter(writer));
        stackTrace = writer.toString();
    }

    protected LBSdkCrashInfo(Parcel in) {
        // The read order must match writeToParcel field for field; a new field has to go in at the
        // same place in both.
        type = in.readInt();
        exceptionClassName = in.readString();
        exceptionMessage = in.readString();
        throwFileName = in.readString();
        throwClassName = in.readString();
        throwMethodName = in.readString();
        throwLineNumber = in.readInt();
        stackTrace = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this order in step with the Parcel constructor.
        dest.writeInt(type);
        dest.writeString(exceptionClassName);
        dest.writeString(exceptionMessage);
        dest.writeString(throwFileName);
        dest.writeString(throwClassName);
        dest.writeString(throwMethodName);
        dest.writeInt(throwLineNumber);
        dest.writeString(stackTrace);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LBSdkCrashInfo> CREATOR = new Creator<LBSdkCrashInfo>() {
        @Override
        public LBSdkCrashInfo createFromParcel(Parcel in) {
            return new LBSdkCrashInfo(in);
        }

        @Override
        public LBSdkCrashInfo[] newArray(int size) {
            return new LBSdkCrashInfo[size];
        }
    };
}
