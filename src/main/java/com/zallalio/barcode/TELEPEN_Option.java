/*
 * Holds one integer TELEPEN setting, defaulting to 0, and carries it across processes in a Parcel
 * and to and from XML. writeXml wraps it in a KEY_BCR_TELEPENOPTION element. readXml walks that
 * element and sends each start tag to readInt, which stores the value when the name matches and
 * consumes events up to that tag's end.
 */
package com.zallalio.barcode;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.internal.util.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class TELEPEN_Option implements Parcelable {

    public int TELEPEN_Conversion;

    public TELEPEN_Option() {
        this.TELEPEN_Conversion = 0;
    }

    public TELEPEN_Option(Parcel parcel) {
        readFromParcel(parcel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private void readFromParcel(Parcel parcel) {
        this.TELEPEN_Conversion = parcel.readInt();
    }

    /**
     * Only an "int" tag named TELEPEN_Conversion is accepted, and its value is parsed with
     * Integer.parseInt. Another name throws, while a tag not called "int" stores nothing yet is
     * still consumed.
     */
    private void readInt(XmlPullParser parser) throws IOException, XmlPullParserException {
        String tag = parser.getName();
        if (tag.equals("int")) {
            String name = parser.getAttributeValue(null, "name");
            if (name.equals("TELEPEN_Conversion")) {
                this.TELEPEN_Conversion = Integer.parseInt(parser.getAttributeValue(null, "value"));
            } else {
                throw new XmlPullParserException("Map value without name attribute: " + parser.getName());
            }
        }
        // Loops until the matching end tag. Text, a nested start tag, a foreign end tag or end of
        // document (codes 4, 2, 3 and 1) each throw, so only an empty element passes.
        while (true) {
            int event = parser.next();
            if (event != 1) {
                if (event != 3) {
                    if (event == 4) {
                        throw new XmlPullParserException("Unexpected text in <" + tag + ">: " + parser.getName());
                    } else if (event == 2) {
                        throw new XmlPullParserException("Unexpected start tag in <" + tag + ">: " + parser.getName());
                    }
                } else if (!parser.getName().equals(tag)) {
                    throw new XmlPullParserException("Unexpected end tag in <" + tag + ">: " + parser.getName());
                } else {
                    return;
                }
            } else {
                throw new XmlPullParserException("Unexpected end of document in <" + tag + ">");
            }
        }
    }

    /**
     * Call this with the parser inside the wrapper, not on its start tag, or readInt treats the
     * wrapper as a field and fails on its content.
     */
    public void readXml(XmlPullParser parser) throws IOException, XmlPullParserException {
        int eventType = parser.getEventType();
        do {
            if (eventType == 2) {
                readInt(parser);
            } else if (eventType == 3) {
                if (parser.getName().equals("KEY_BCR_TELEPENOPTION")) {
                    return;
                } else {
                    throw new XmlPullParserException("Expected KEY_BCR_TELEPENOPTION end tag at: " + parser.getName());
                }
            }
            // readInt leaves the parser on a child's end tag, so after this step the end-tag check
            // above only meets the wrapper's end or a stray one.
            eventType = parser.next();
        } while (eventType != 1);
        throw new XmlPullParserException("Document ended before KEY_BCR_TELEPENOPTION end tag");
    }

    @Override
    public String toString() {
        StringBuilder info = new StringBuilder();

        info.append(" TELEPEN_Conversion: ").append(this.TELEPEN_Conversion);
        info.append('\n');
        return info.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.TELEPEN_Conversion);
    }

    /**
     * An IOException from the serializer reaches the caller unchanged through rethrow.
     */
    public void writeXml(XmlSerializer serializer) {
        try {
            serializer.startTag(null, "KEY_BCR_TELEPENOPTION");
            XmlUtils.writeValueXml(this.TELEPEN_Conversion, "TELEPEN_Conversion", serializer);
            serializer.endTag(null, "KEY_BCR_TELEPENOPTION");
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Android looks up this public static CREATOR to rebuild instances from a Parcel.
     */
    public static final Creator<TELEPEN_Option> CREATOR = new Creator<TELEPEN_Option>() {
        @Override
        public TELEPEN_Option createFromParcel(Parcel source) {
            return new TELEPEN_Option(source);
        }

        @Override
        public TELEPEN_Option[] newArray(int size) {
            return new TELEPEN_Option[size];
        }
    };

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
