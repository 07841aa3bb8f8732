// Stand-in for pdfium's native renderer, written for this project: a Robolectric shadow of
// com.shockwave.pdfium.PdfiumCore, whose native libraries are Android builds that the JVM host
// can't load. It reads the page count and each page's MediaBox from the PDF's own page tree,
// renders every page as a blank white page, and has no outline and no links.
package pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;
import com.shockwave.pdfium.util.Size;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(PdfiumCore.class)
public class ShadowPdfiumCore {

    private static final Pattern OBJECT   = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b(.*?)\\bendobj", Pattern.DOTALL);
    private static final Pattern REF      = Pattern.compile("(\\d+)\\s+\\d+\\s+R");
    private static final Pattern ROOT     = Pattern.compile("/Root\\s+(\\d+)\\s+\\d+\\s+R");
    private static final Pattern PAGES    = Pattern.compile("/Pages\\s+(\\d+)\\s+\\d+\\s+R");
    private static final Pattern KIDS     = Pattern.compile("/Kids\\s*\\[([^\\]]*)\\]");
    private static final Pattern MEDIABOX = Pattern.compile("/MediaBox\\s*\\[([^\\]]*)\\]");
    private static final Pattern PAGE     = Pattern.compile("/Type\\s*/Page\\b");

    /** Each open document's page sizes, in points. */
    private final Map<PdfDocument, List<double[]>> documents = new HashMap<>();
    private int dpi;

    @Implementation
    protected void __constructor__(Context context) {
        dpi = context.getResources().getDisplayMetrics().densityDpi;
    }

    @Implementation
    protected PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(fd)) {
            // This stub reads the whole descriptor, closes it at once and ignores password. The
            // real PdfiumCore opens the descriptor natively, keeps it with the document until
            // closeDocument, and uses the password for encrypted files.
            return newDocument(in.readAllBytes(), password);
        }
    }

    @Implementation
    protected PdfDocument newDocument(byte[] data, String password) throws IOException {
        String text = new String(data, StandardCharsets.ISO_8859_1);
        Map<String, String> objects = new HashMap<>();
        for (Matcher object = OBJECT.matcher(text); object.find(); ) {
            objects.put(object.group(1), object.group(2));
        }
        Matcher root = ROOT.matcher(text);
        Matcher pages = PAGES.matcher(root.find() ? objects.getOrDefault(root.group(1), "") : "");
        List<double[]> sizes = new ArrayList<>();
        if (text.startsWith("%PDF-") && pages.find()) {
            addPages(objects, pages.group(1), null, sizes);
        }
        if (sizes.isEmpty()) {
            throw new IOException("cannot create document: file not in PDF format or corrupted");
        }
        PdfDocument document = ReflectionHelpers.callConstructor(PdfDocument.class);
        documents.put(document, sizes);
        return document;
    }

    /** Walks the page tree in order; a node without a MediaBox takes its parent's. */
    private static void addPages(Map<String, String> objects, String id, double[] inherited, List<double[]> sizes) {
        String node = objects.getOrDefault(id, "");
        Matcher box = MEDIABOX.matcher(node);
        double[] size = inherited;
        if (box.find()) {
            String[] corners = box.group(1).trim().split("\\s+");
            size = new double[] { Math.abs(Double.parseDouble(corners[2]) - Double.parseDouble(corners[0])),
                                  Math.abs(Double.parseDouble(corners[3]) - Double.parseDouble(corners[1])) };
        }
        Matcher kids = KIDS.matcher(node);
        if (kids.find()) {
            for (Matcher kid = REF.matcher(kids.group(1)); kid.find(); ) {
                addPages(objects, kid.group(1), size, sizes);
            }
        } else if (PAGE.matcher(node).find() && size != null) {
            sizes.add(size);
        }
    }

    @Implementation
    protected int getPageCount(PdfDocument doc) {
        return documents.get(doc).size();
    }

    @Implementation
    protected long openPage(PdfDocument doc, int pageIndex) {
        // This stub opens nothing and returns the page index as the handle; the real PdfiumCore
        // loads the page natively and returns a native page pointer.
        return pageIndex;
    }

    /** In pixels at the screen's density, as the native one answers. */
    @Implementation
    protected Size getPageSize(PdfDocument doc, int index) {
        double[] points = documents.get(doc).get(index);
        return new Size((int) (points[0] * dpi / 72), (int) (points[1] * dpi / 72));
    }

    @Implementation
    protected void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX, int startY,
                                    int drawSizeX, int drawSizeY, boolean renderAnnot) {
        bitmap.eraseColor(Color.WHITE);
    }

    @Implementation
    protected PdfDocument.Meta getDocumentMeta(PdfDocument doc) {
        // This stub always returns an empty Meta, while the real PdfiumCore fills in title,
        // author, subject, keywords, creator, producer and dates from the document's info.
        return new PdfDocument.Meta();
    }

    @Implementation
    protected List<PdfDocument.Bookmark> getTableOfContents(PdfDocument doc) {
        return new ArrayList<>();
    }

    @Implementation
    protected List<PdfDocument.Link> getPageLinks(PdfDocument doc, int pageIndex) {
        return new ArrayList<>();
    }

    @Implementation
    protected void closeDocument(PdfDocument doc) {
        documents.remove(doc);
    }
}
