// Stand-in for the phone's camera, which the scanner takes its photos with. The pictures it
// "takes" are the image files in the folder that the system property scanner.camera.dir names,
// handed over in name order, one a shot, so that a run scans files that a person chose.
package device.camera;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The camera: each shot hands over the next picture's bytes, null when none is left.
 */
public class CameraDevice {
    public static final String PICTURES_PROPERTY = "scanner.camera.dir";

    public File[] pictures;
    public int next;

    public static CameraDevice open() {
        CameraDevice camera = new CameraDevice();
        String dir = System.getProperty(PICTURES_PROPERTY);
        File[] files = dir == null ? null : new File(dir).listFiles(File::isFile);
        camera.pictures = files == null ? new File[0] : files;
        Arrays.sort(camera.pictures);
        return camera;
    }

    public byte[] takePicture() throws IOException {
        if (next >= pictures.length) return null;
        return Files.readAllBytes(pictures[next++].toPath());
    }
}
