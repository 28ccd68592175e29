// Stand-in for ZBar's Image (the native library is not available here): a frame of pixels in a
// named format ("Y800": 8-bit luminance, one byte a pixel; NV21 previews begin with that plane).
package net.sourceforge.zbar;

public class Image {
    private final int mWidth;
    private final int mHeight;
    private final String mFormat;
    private byte[] mData;

    public Image(int width, int height, String format) {
        mWidth = width;
        mHeight = height;
        mFormat = format;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public String getFormat() {
        return mFormat;
    }

    public void setData(byte[] data) {
        mData = data;
    }

    public byte[] getData() {
        return mData;
    }
}
