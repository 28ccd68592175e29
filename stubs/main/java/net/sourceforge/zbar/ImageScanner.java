// Stand-in for ZBar's ImageScanner (native library not available here): scans a luminance
// frame for QR codes, handing the decoding to ZXing core.
package net.sourceforge.zbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageScanner {
    private final Map<Long, Integer> mConfig = new HashMap<Long, Integer>();
    private List<Symbol> mResults = Collections.emptyList();
    private boolean mDestroyed;

    /** Stores a setting (symbology, config, value), e.g. (0, 256, 3): x scan density 3. */
    public void setConfig(int symbology, int config, int value) {
        mConfig.put(((long) symbology << 32) | config, value);
    }

    /** @return the number of codes found; getResults() then lists them. */
    public int scanImage(Image image) {
        if (mDestroyed) {
            throw new IllegalStateException("scanner destroyed");
        }
        byte[] data = image.getData();
        int w = image.getWidth();
        int h = image.getHeight();
        List<Symbol> found = new ArrayList<Symbol>();
        if (data != null && data.length >= w * h) {
            LuminanceSource source = new PlanarYUVLuminanceSource(data, w, h, 0, 0, w, h, false);
            Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            try {
                for (Result r : new QRCodeMultiReader().decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)), hints)) {
                    found.add(new Symbol(r.getText()));
                }
            } catch (NotFoundException e) {
                // no code in this frame
            }
        }
        mResults = found;
        return found.size();
    }

    public SymbolSet getResults() {
        return new SymbolSet(mResults);
    }

    public void destroy() {
        mDestroyed = true;
        mResults = Collections.emptyList();
    }
}
