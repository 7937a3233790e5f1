/*
 * Holds two integer MSI settings and carries them across processes in a Parcel and to and from
 * XML. writeXml emits a KEY_BCR_MSIOPTION element with one int entry per field, and readXml walks
 * that element. readXml hands each start tag to readInt, which sets the named field and consumes
 * events up to that tag's end. Parcel reads and writes must keep the same field order.
 */
package com.zallalio.barcode;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.internal.util.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class MSI_Option implements Parcelable {

    public int MSI_CD_Check;
    public int MSI_CD_Transmission;

    /**
     * Both settings default to 1 when nothing is restored.
     */
    public MSI_Option() {
        this.MSI_CD_Check = 1;
        this.MSI_CD_Transmission = 1;
    }

    public MSI_Option(Parcel parcel) {
        readFromParcel(parcel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private void readFromParcel(Parcel parcel) {
        this.MSI_CD_Check = parcel.readInt();
        this.MSI_CD_Transmission = parcel.readInt();
    }

    /**
     * An "int" tag whose name attribute matches a field sets that field from the value attribute
     * via Integer.parseInt, and an unknown name throws. Any other tag sets nothing but is still
     * consumed.
     */
    private void readInt(XmlPullParser parser) throws IOException, XmlPullParserException {
        String tag = parser.getName();
        if (tag.equals("int")) {
            String name = parser.getAttributeValue(null, "name");
            if (name.equals("MSI_CD_Check")) {
                this.MSI_CD_Check = Integer.parseInt(parser.getAttributeValue(null, "value"));
            } else if (name.equals("MSI_CD_Transmission")) {
                this.MSI_CD_Transmission = Integer.parseInt(parser.getAttributeValue(null, "value"));
            } else {
                throw new XmlPullParserException("Map value without name attribute: " + parser.getName());
            }
        }
        // Advances to this tag's own end tag, throwing on text, a nested start tag, another end
        // tag or end of document (XmlPullParser codes 4, 2, 3, 1), so the element must be empty.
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
     * The current event must lie inside the wrapper, not on its start tag, which readInt would
     * take as a field and then fail on what follows. The first end tag met here must be
     * KEY_BCR_MSIOPTION.
     */
    public void readXml(XmlPullParser parser) throws IOException, XmlPullParserException {

        int eventType = parser.getEventType();
        do {
            if (eventType == 2) {
                readInt(parser);
            } else if (eventType == 3) {
                if (parser.getName().equals("KEY_BCR_MSIOPTION")) {
                    return;
                } else {
                    throw new XmlPullParserException("Expected KEY_BCR_MSIOPTION end tag at: " + parser.getName());
                }
            }
            eventType = parser.next();
        } while (eventType != 1);
        throw new XmlPullParserException("Document ended before KEY_BCR_MSIOPTION end tag");
    }

    @Override
    public String toString() {
        StringBuilder info = new StringBuilder();

        info.append(" MSI_CD_Check: ").append(this.MSI_CD_Check);
        info.append(" MSI_CD_Transmission: ").append(this.MSI_CD_Transmission);
        info.append('\n');
        return info.toString();
    }

    /**
     * Writes in the same order readFromParcel reads, since a Parcel keeps no field names.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.MSI_CD_Check);
        dest.writeInt(this.MSI_CD_Transmission);
    }

    /**
     * Serializer IOExceptions escape unchanged through rethrow although no throws clause is
     * declared.
     */
    public void writeXml(XmlSerializer serializer) {
        try {
            serializer.startTag(null, "KEY_BCR_MSIOPTION");
            XmlUtils.writeValueXml(this.MSI_CD_Check, "MSI_CD_Check", serializer);
            XmlUtils.writeValueXml(this.MSI_CD_Transmission, "MSI_CD_Transmission", serializer);
            serializer.endTag(null, "KEY_BCR_MSIOPTION");
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Android rebuilds instances from a Parcel through this public static CREATOR.
     */
    public static final Creator<MSI_Option> CREATOR = new Creator<MSI_Option>() {
        public MSI_Option createFromParcel(Parcel source) {
            return new MSI_Option(source);
        }

        public MSI_Option[] newArray(int size) {
            return new MSI_Option[size];
        }
    };

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
