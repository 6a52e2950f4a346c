/*
 * Targets an export can be sent to, from sharing and print to cloud services.
 */
package app.export.ui;

public enum ExportOption {
    open_as(0),
    email(1),
    print(2),
    icloud(3),
    dropbox(4),
    gdrive(5),
    box(6);

    ExportOption(int value) {}
}
