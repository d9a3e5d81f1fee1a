/*
 * Classifies download exceptions: it decides whether a failed download is worth retrying and picks
 * a Persian message to show the user. isRetryable treats socket timeouts, socket errors, EOF and
 * truncated-stream protocol errors as transient. userMessage tests causes from the most to the
 * least specific and reuses isRetryable for the dropped-connection message. Both rely on
 * hasMessage, which scans the text of the exception and of its causes.
 */
package com.lorsadex.fezzeh.Utility;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public final class DownloadFailurePolicy {
    private DownloadFailurePolicy() {}

    public static boolean isRetryable(Exception error) {
        // An interrupt means the work is being cancelled, and a full disk will not clear on retry,
        // so both block retrying before any type check is made.
        if (Thread.currentThread().isInterrupted() || isNoSpace(error)) {
            return false;
        }
        if (error instanceof SocketTimeoutException || error instanceof SocketException
                || error instanceof EOFException) {
            return true;
        }
        // Only a ProtocolException whose own message mentions a truncated stream counts here; its
        // causes are not examined.
        return error instanceof ProtocolException && error.getMessage() != null
                && error.getMessage().contains("unexpected end of stream");
    }

    public static String userMessage(Exception error) {
        if (isNoSpace(error)) {
            return "فضای ذخیره\u200cسازی گوشی کافی نیست. مقداری فضا خالی کنید و دوباره دانلود کنید.";
        }
        // The timeout check comes before isRetryable so that a timeout gets its own wording, even
        // though isRetryable also accepts it.
        if (error instanceof SocketTimeoutException) {
            return "دریافت فایل بیش از حد منتظر ماند. اینترنت را بررسی کنید و دوباره دانلود کنید.";
        }
        // UnknownHostException is never retried, but it is still reported to the user as a lost
        // connection.
        if (isRetryable(error) || error instanceof UnknownHostException) {
            return "ارتباط هنگام دریافت فایل قطع شد. اینترنت را بررسی کنید و دوباره دانلود کنید.";
        }
        // Because && binds tighter than ||, every SecurityException matches, while a
        // FileNotFoundException matches only with a permission text somewhere in its cause chain.
        if (error instanceof SecurityException
                || error instanceof FileNotFoundException
                && hasMessage(error, "Permission denied", "EACCES", "EPERM")) {
            return "اجازه\u0654 ذخیره\u0654 فایل وجود ندارد. مجوزها و دسترسی به پوشه\u0654 دانلود را بررسی کنید.";
        }
        return "دانلود فایل انجام نشد. لطفاً دوباره تلاش کنید.";
    }

    private static boolean isNoSpace(Throwable error) {
        return hasMessage(error, "ENOSPC", "No space left on device");
    }

    private static boolean hasMessage(Throwable error, String... needles) {
        Throwable current = error;
        // The scan stops after 32 levels, so a cyclic or very long cause chain cannot loop
        // forever.
        for (int depth = 0; current != null && depth < 32; depth++, current = current.getCause()) {
            String message = current.getMessage();
            if (message == null) {
                continue;
            }
            for (String needle : needles) {
                if (message.contains(needle)) {
                    return true;
                }
            }
        }
        return false;
    }
}
