package app.model.page;

import com.ellatia.mainscanner.R;

/**
 * Page formats that scans are laid out on.
 */
public class PageFormat {

    /**
     * The paper sizes a user can choose, each with its title and its dimensions.
     */
    public enum PaperSize {
        A3(R.string.paper_size_a3_title, "A3, 297 x 420 mm", 297, 420),
        A4(R.string.paper_size_a4_title, "A4, 210 x 297 mm", 210, 297),
        A5(R.string.paper_size_a5_title, "A5, 148 x 210 mm", 148, 210),
        LETTER(R.string.paper_size_letter_title, "Letter, 216 x 279 mm", 215.9f, 279.4f),
        LEGAL(R.string.paper_size_legal_title, "Legal, 216 x 356 mm", 215.9f, 355.6f);

        public final int titleRes;
        public final String dimensionsText;
        // The portrait width and height in millimetres
        public final float widthMm;
        public final float heightMm;

        PaperSize(int titleRes, String dimensionsText, float widthMm, float heightMm) {
            this.titleRes = titleRes;
            this.dimensionsText = dimensionsText;
            this.widthMm = widthMm;
            this.heightMm = heightMm;
        }

        public int getTitleRes() {
            return this.titleRes;
        }

        public String getDimensionsText() {
            return this.dimensionsText;
        }
    }
}
