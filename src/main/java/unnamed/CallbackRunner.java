package unnamed;

/**
 * Defers one handler.onEvent call with the stored parameter, code and source until run() is
 * called.
 */
public final class CallbackRunner implements Runnable
{

    private EventHandler handler;
    private Object       handlerParam;
    private int          code;
    private Object       source;


    public CallbackRunner(EventHandler handler, Object handlerParam, int code, Object source)
    {
        this.handler = handler;
        this.handlerParam = handlerParam;
        this.code = code;
        this.source = source;
    }

    public final void run()
    { handler.onEvent(handlerParam, code, source); }

}
