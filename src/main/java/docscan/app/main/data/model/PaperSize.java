package docscan.app.main.data.model;

import app.model.page.PageFormat;

/**
 * The paper size chosen in the settings.
 */
public class PaperSize {

    public final PageFormat.PaperSize size;

    public PaperSize(PageFormat.PaperSize size) {
        this.size = size;
    }

    public PageFormat.PaperSize get() {
        return this.size;
    }
}
