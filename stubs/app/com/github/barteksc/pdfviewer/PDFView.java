package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for android-pdf-viewer's PDFView (no registry serves that library): no renderer, it
 * only shows that the file it was given was opened, with the file's name and page count. The
 * count is read from the file's page objects (Android's PdfRenderer needs the native pdfium,
 * which does not run under Robolectric). Only the members PdfFragment calls.
 */
public class PDFView extends TextView {

    public interface OnLoadCompleteListener {
        void loadComplete(int nbPages);
    }

    public interface OnErrorListener {
        void onError(Throwable t);
    }

    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public class Configurator {
        private final File file;
        private OnLoadCompleteListener onLoad;
        private OnErrorListener onError;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            onLoad = listener;
            return this;
        }

        public Configurator onError(OnErrorListener listener) {
            onError = listener;
            return this;
        }

        public void load() {
            int pages = 0;
            try {
                String pdf = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
                if (!pdf.startsWith("%PDF-")) {
                    throw new IOException("not a PDF file: " + file.getName());
                }
                Matcher m = PAGE.matcher(pdf);
                while (m.find()) {
                    pages++;
                }
            } catch (IOException e) {
                if (onError != null) {
                    onError.onError(e);
                }
                return;
            }
            setText(file.getName() + ": " + pages + (pages == 1 ? " page" : " pages"));
            if (onLoad != null) {
                onLoad.loadComplete(pages);
            }
        }
    }
}
