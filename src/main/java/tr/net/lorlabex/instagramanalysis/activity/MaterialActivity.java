package tr.net.lorlabex.instagramanalysis.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * The main screen after login. It hosts the app's screens; its handler takes the messages that
 * the database, the screens and the operations send from their threads.
 */
public class MaterialActivity extends BaseAdDriveActivity
{
    private final Handler messageHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            onHandlerMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    public Handler getMessageHandler()
    {
        return messageHandler;
    }

    private void onHandlerMessage(Message msg)
    {
    }

    @Override
    protected void onDriveReady(int operationType, int listType)
    {
    }
}
