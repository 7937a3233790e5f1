/*
 * Round-trips a CODE128 option through a Parcel and through XML, and checks that reading XML with
 * an unknown value name throws XmlPullParserException.
 */
package com.zallalio.barcode;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import android.util.Xml;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.StringReader;
import java.io.StringWriter;

@RunWith(RobolectricTestRunner.class)
public class BarcodeOptionTest {

    @Test
    public void optionSurvivesParcelAndXml() throws Exception {
        CODE128_Option option = new CODE128_Option();
        option.CODE128_Conversion = 2;
        option.CODE128_Concatenation = 1;

        Parcel parcel = Parcel.obtain();
        option.writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data, so it is rewound before the CREATOR
        // reads.
        parcel.setDataPosition(0);
        CODE128_Option fromParcel = CODE128_Option.CREATOR.createFromParcel(parcel);
        // Compared through toString(), so this check covers only what toString() includes.
        assertEquals(option.toString(), fromParcel.toString());

        StringWriter writer = new StringWriter();
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(writer);
        option.writeXml(serializer);
        serializer.flush();
        CODE128_Option fromXml = new CODE128_Option();
        fromXml.readXml(parserAtStart(writer.toString()));
        // The values 2 and 1 set above must come back from the XML.
        assertEquals(2, fromXml.CODE128_Conversion);
        assertEquals(1, fromXml.CODE128_Concatenation);
    }

    @Test(expected = XmlPullParserException.class)
    public void unknownXmlValueIsRejected() throws Exception {
        new CODE128_Option().readXml(parserAtStart(
                "<KEY_BCR_CODE128OPTION><int name=\"Other\" value=\"1\" /></KEY_BCR_CODE128OPTION>"));
    }

    /**
     * Leaves the parser on the first value tag inside the option's tag, the position readXml is
     * given in both tests.
     */
    private static XmlPullParser parserAtStart(String xml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        parser.nextTag(); // the option's own tag
        parser.nextTag(); // its first value, where readXml begins
        return parser;
    }
}
