package unnamed;

/**
 * Defers one handler.onEvent call with the stored sender, event type and data until run() is
 * called.
 */
public final class CallbackRunner implements Runnable
{

    private EventHandler handler;
    private Object       sender;
    private int          eventType;
    private Object       data;


    public CallbackRunner(EventHandler handler, Object sender, int eventType, Object data)
    {
        this.handler = handler;
        this.sender = sender;
        this.eventType = eventType;
        this.data = data;
    }

    public final void run()
    { handler.onEvent(sender, eventType, data); }

}
