/*
 * Single callback that carries a message, the percent done, a result and a tag.
 */
package unnamed;

/**
 * Receives the progress of one transport transaction in percent.
 */
public interface CommandSink
{
    void onProgress(String message, int percent, ServerResponse result, Object tag);
}
