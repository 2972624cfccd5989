/*
 * Opens AndroidManifest.xml in the unpacked directory, parses it with the platform's
 * XmlPullParser, and keeps the manifest element's package attribute. All the work happens in the
 * constructor, and the getters only report what it found, so a failed parse is seen through
 * isParsedSuccessfully or as a thrown exception.
 */
package net.quaritor.mobicontrol.packager;

import android.content.Context;
import android.util.Xml;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import net.quaritor.mobicontrol.util.IOUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the package name from the text AndroidManifest.xml of an unpacked APK.
 */
public class ApkManifestReader {

    private static final String MANIFEST = "AndroidManifest.xml";

    private String packageName;

    public ApkManifestReader(final Context context, final String unpackedPath) throws IOException, XmlPullParserException {
        // A missing file throws FileNotFoundException here, before the try, so there is no stream
        // to close.
        final InputStream input = new FileInputStream(unpackedPath + "/" + MANIFEST);
        try {
            final XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser take the encoding from the XML declaration.
            parser.setInput(input, null);
            // Only the first start tag is checked; if it is not manifest or has no package
            // attribute, packageName stays null and isParsedSuccessfully returns false instead of
            // throwing.
            if (parser.nextTag() == XmlPullParser.START_TAG && "manifest".equals(parser.getName())) {
                packageName = parser.getAttributeValue(null, "package");
            }
        } finally {
            // Closes the stream on both paths, including when the parser throws
            // XmlPullParserException.
            IOUtils.closeQuietly(input);
        }
    }

    public boolean isParsedSuccessfully() {
        return packageName != null;
    }

    public String getPackageName() {
        return packageName;
    }
}
