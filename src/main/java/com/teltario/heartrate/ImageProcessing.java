package com.teltario.heartrate;

/**
 * Image processing functions for input image buffer
 */
public abstract class ImageProcessing {
    /**
     * Converts every pixel of a YUV420sp image to RGB and sums up the
     * red channel values (0 ~ 255 each).
     *
     * @param yuv420sp the YUV image array in YUV420sp format
     * @param width    the number of pixels on one line
     * @param height   the number of pixels on one column
     * @return the sum of the red values, or 0 if the image is null
     */
    private static int decodeYUV420SPtoRedSum(byte[] yuv420sp, int width, int height) {
        // A null image gives 0.
        if (null == yuv420sp) {
            return 0;
        }

        // The first frameSize bytes are luma. They are followed by interleaved V,U byte pairs, one
        // pair per 2x2 pixel block, so the array must hold at least frameSize * 3 / 2 bytes.
        final int frameSize = width * height;

        int r = 0;
        // Each pixel adds at most 255, so the int sum overflows only above about 8.4 million
        // pixels.
        int rgbSum = 0;

        for (int y = 0, yp = 0; y < height; y++) {
            int uvp = frameSize + (y >> 1) * width, u = 0, v = 0;
            for (int x = 0; x < width; x++, yp++) {
                int Y = (0xff & ((int) yuv420sp[yp])) - 16;
                if (Y < 0) {
                    Y = 0;
                }
                if ((x & 1) == 0) {
                    v = (0xff & yuv420sp[uvp++]) - 128;
                    u = (0xff & yuv420sp[uvp++]) - 128;
                }

                // These are fixed-point YUV-to-RGB coefficients scaled by 1024, and the clamp at
                // 262143 keeps 8 integer bits. Example: Y=219, v=0 gives r=261048, and 261048 >>
                // 10 = 254.
                int y1192 = 1192 * Y;
                r = (y1192 + 1634 * v);
                int g = (y1192 - 833 * v - 400 * u);
                int b = (y1192 + 2066 * u);

                if (r < 0) {
                    r = 0;
                } else if (r > 262143) {
                    r = 262143;
                }
                if (g < 0) {
                    g = 0;
                } else if (g > 262143) {
                    g = 262143;
                }
                if (b < 0) {
                    b = 0;
                } else if (b > 262143) {
                    b = 262143;
                }

                // The red byte here equals r >> 10 masked to 8 bits.
                int pixel = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
                int red = (pixel >> 16) & 0xff; // 0 ~ 255

                rgbSum += red;
            }
        }

        return rgbSum;
    }

    public static int decodeYUV420SPtoRedAvg(byte[] yuv420sp, int width, int height) {
        if (null == yuv420sp) {
            return 0;
        }

        final int frameSize = width * height;
        int redSum = decodeYUV420SPtoRedSum(yuv420sp, width, height);

        // Integer division truncates, and a zero frame size throws ArithmeticException. Example: a
        // sum of 1843200 over 320x240 = 76800 pixels gives 24.
        return redSum / frameSize;
    }
}
