/*
 * Passes fetched bytes to the engine as a completed fetch: status 200 with data, -404 when data is
 * null.
 */
package unnamed;

public final class ResponseDelivery implements Runnable
{

    private GameEngine target;
    private byte[]     data;
    
    public ResponseDelivery(GameEngine target, byte[] data)
    {
        this.target = target;
        this.data = data;
    }


    public final void run()
    { target.onFetchComplete(data == null ? -404 : 200, data); }

}
