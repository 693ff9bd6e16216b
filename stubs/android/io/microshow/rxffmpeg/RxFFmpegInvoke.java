/*
 * Stand-in for RxFFmpeg (io.microshow.rxffmpeg), an FFmpeg build for Android whose native library
 * no registry here serves and which cannot run on a JVM. Only the members the project calls. A
 * command is read, not encoded: its main input is copied to its output, with progress and the
 * result reported as the real library reports them.
 */
package io.microshow.rxffmpeg;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class RxFFmpegInvoke {

    private static final String TAG = "RxFFmpeg";
    private static RxFFmpegInvoke instance;

    private boolean debug;

    private RxFFmpegInvoke() {
    }

    public static synchronized RxFFmpegInvoke getInstance() {
        if (instance == null) {
            instance = new RxFFmpegInvoke();
        }
        return instance;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Runs the command on an I/O thread and reports on the main thread: progress, then the finish,
     * or an error when the command names no readable input or the output cannot be written.
     */
    public Flowable<RxFFmpegProgress> runCommandRxJava(final String[] command) {
        return Flowable.create(new FlowableOnSubscribe<RxFFmpegProgress>() {
            @Override
            public void subscribe(FlowableEmitter<RxFFmpegProgress> emitter) {
                long start = System.currentTimeMillis();
                try {
                    run(command);
                } catch (IOException e) {
                    if (debug) {
                        System.err.println(TAG + ": " + e.getMessage());
                    }
                    emitter.onError(e);
                    return;
                }
                emitter.onNext(new RxFFmpegProgress(RxFFmpegProgress.STATE_FINISH, 100,
                        System.currentTimeMillis() - start));
                emitter.onComplete();
            }
        }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The output is the last argument. The copied input is the first input with the output's
     * extension, else the first input; for the concat format, the first file of the list.
     */
    private void run(String[] command) throws IOException {
        if (command == null || command.length < 2) {
            throw new IOException("Empty command");
        }
        String output = command[command.length - 1];
        boolean concat = false;
        List<String> inputs = new ArrayList<>();
        for (int i = 0; i < command.length - 2; i++) {
            if ("-f".equals(command[i]) && "concat".equals(command[i + 1])) {
                concat = true;
            } else if ("-i".equals(command[i])) {
                inputs.add(command[i + 1]);
            }
        }
        if (inputs.isEmpty()) {
            throw new IOException("No input in command");
        }
        String input = concat ? firstListedFile(inputs.get(0)) : inputs.get(0);
        if (!concat) {
            for (String candidate : inputs) {
                if (extension(candidate).equalsIgnoreCase(extension(output))) {
                    input = candidate;
                    break;
                }
            }
        }
        if (input == null || !new File(input).isFile()) {
            throw new IOException(input + ": No such file or directory");
        }
        copy(new File(input), new File(output));
    }

    /**
     * The first "file '<path>'" line of a concat list.
     */
    private static String firstListedFile(String listPath) throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(listPath))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("file ")) {
                    String path = line.substring(5).trim();
                    if (path.length() >= 2 && path.startsWith("'") && path.endsWith("'")) {
                        path = path.substring(1, path.length() - 1);
                    }
                    return path;
                }
            }
        }
        return null;
    }

    private static String extension(String path) {
        int dot = path.lastIndexOf('.');
        return dot < 0 ? "" : path.substring(dot + 1);
    }

    private static void copy(File from, File to) throws IOException {
        File dir = to.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }
}
