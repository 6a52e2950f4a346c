package app.scanner.core.model.geometry;

/**
 * The four crop corners of a page, in bitmap pixels of the unrotated image: top-left, top-right,
 * bottom-left and bottom-right, each as x, y.
 */
public class CropQuad {
    public int topLeftX, topLeftY;
    public int topRightX, topRightY;
    public int bottomLeftX, bottomLeftY;
    public int bottomRightX, bottomRightY;

    public CropQuad(int topLeftX, int topLeftY, int topRightX, int topRightY,
                    int bottomLeftX, int bottomLeftY, int bottomRightX, int bottomRightY) {
        this.topLeftX = topLeftX;
        this.topLeftY = topLeftY;
        this.topRightX = topRightX;
        this.topRightY = topRightY;
        this.bottomLeftX = bottomLeftX;
        this.bottomLeftY = bottomLeftY;
        this.bottomRightX = bottomRightX;
        this.bottomRightY = bottomRightY;
    }

    /**
     * The corners as x,y pairs in the order top-left, top-right, bottom-left, bottom-right, seen
     * on the page turned by rotation degrees clockwise: a quarter turn makes the bottom-left
     * corner the top-left one, and so on. The coordinates themselves stay those of the bitmap.
     */
    public int[] toArray(int rotation) {
        // Corners clockwise from top-left
        int[][] ring = {
                {topLeftX, topLeftY}, {topRightX, topRightY},
                {bottomRightX, bottomRightY}, {bottomLeftX, bottomLeftY}
        };
        int turns = ((rotation / 90) % 4 + 4) % 4;
        int[] tl = ring[(4 - turns) % 4];
        int[] tr = ring[(5 - turns) % 4];
        int[] br = ring[(6 - turns) % 4];
        int[] bl = ring[(7 - turns) % 4];
        return new int[] {tl[0], tl[1], tr[0], tr[1], bl[0], bl[1], br[0], br[1]};
    }
}
