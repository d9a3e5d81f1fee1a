/*
 * Tracks where a page image sits inside a view. width and height are the drawn size, x and y the
 * top-left offset, and zoom a factor from 1 to 4 applied on top of a fit-inside scale. Every
 * mutator re-measures and then clamps, so the page stays centred on any axis where it fits and
 * otherwise leaves no gap at the view edges.
 */
package com.lorsadex.fezzeh.Utility;

final class LiveClassPdfViewport {
    float width, height;
    float x, y;
    float zoom = 1f;
    private int imageWidth, imageHeight;
    private int viewWidth, viewHeight;

    /**
     * Starts over at zoom 1, centred. updateImageSize instead keeps the current zoom and the point
     * at the view centre.
     */
    void image(int imageWidth, int imageHeight) {
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        reset();
    }

    void updateImageSize(int imageWidth, int imageHeight) {
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        resize(viewWidth, viewHeight);
    }

    void reset() {
        zoom = 1f;
        measure();
        x = (viewWidth - width) / 2f;
        y = (viewHeight - height) / 2f;
        clamp();
    }

    void resize(int viewWidth, int viewHeight) {
        // Records which fraction of the image sits at the old view centre (0.5 before anything is
        // measured) so that point stays centred after the resize. For example, x -250, width 1000
        // and a 500-wide view give (250 + 250) / 1000 = 0.5.
        float horizontalAnchor = width > 0f ? ((this.viewWidth / 2f - x) / width) : .5f;
        float verticalAnchor = height > 0f ? ((this.viewHeight / 2f - y) / height) : .5f;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        measure();
        x = viewWidth / 2f - width * horizontalAnchor;
        y = viewHeight / 2f - height * verticalAnchor;
        clamp();
    }

    void scale(float factor, float canvasX, float canvasY, float previousCanvasX, float previousCanvasY) {
        if (width <= 0f || height <= 0f || Float.isNaN(factor) || Float.isInfinite(factor) || factor <= 0f) return;
        // Zoom is held in [1, 4], so ratio can differ from factor. The image point under the
        // previous focus ends up under the new focus.
        float nextZoom = Math.max(1f, Math.min(4f, zoom * factor));
        float ratio = nextZoom / zoom;
        x = canvasX - (previousCanvasX - x) * ratio;
        y = canvasY - (previousCanvasY - y) * ratio;
        zoom = nextZoom;
        measure();
        clamp();
    }

    void pan(float dx, float dy) {
        x += dx;
        y += dy;
        clamp();
    }

    private void measure() {
        if (imageWidth <= 0 || imageHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            width = 0f;
            height = 0f;
            return;
        }
        // At zoom 1 the whole image fits: a 1000 x 2000 image in a 500 x 500 view gives fit 0.25,
        // so 250 x 500.
        float fit = Math.min((float) viewWidth / imageWidth, (float) viewHeight / imageHeight);
        width = imageWidth * fit * zoom;
        height = imageHeight * fit * zoom;
    }

    private void clamp() {
        // Once the page is wider than the view, minX is negative and x is held between minX and 0.
        // A narrower page is centred: width 250 in a 500 view gives x 125.
        float minX = viewWidth - width;
        x = width <= viewWidth ? minX / 2f : Math.max(minX, Math.min(0f, x));
        float minY = viewHeight - height;
        y = height <= viewHeight ? minY / 2f : Math.max(minY, Math.min(0f, y));
    }
}
