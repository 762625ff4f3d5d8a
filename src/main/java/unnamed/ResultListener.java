/*
 * Single-method callback interface; implementers should test status before reading result.
 */
package unnamed;

/**
 * Receives the end of one transport transaction: status 0 with the parsed reply (null for an
 * empty body), or a failure code with no reply.
 */
public interface ResultListener
{
    void onComplete(int status, String message, ServerResponse result, Object tag);
}
