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
        A3(R.string.paper_size_a3_title, "A3, 297 x 420 mm"),
        A4(R.string.paper_size_a4_title, "A4, 210 x 297 mm"),
        A5(R.string.paper_size_a5_title, "A5, 148 x 210 mm"),
        LETTER(R.string.paper_size_letter_title, "Letter, 216 x 279 mm"),
        LEGAL(R.string.paper_size_legal_title, "Legal, 216 x 356 mm");

        public final int titleRes;
        public final String dimensionsText;

        PaperSize(int titleRes, String dimensionsText) {
            this.titleRes = titleRes;
            this.dimensionsText = dimensionsText;
        }

        public int getTitleRes() {
            return this.titleRes;
        }

        public String getDimensionsText() {
            return this.dimensionsText;
        }
    }
}
