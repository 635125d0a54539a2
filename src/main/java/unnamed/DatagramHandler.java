package unnamed;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;

public final class DatagramHandler implements Runnable {
    private TransportSettings settings = null;
    private Trigger trigger = null;
    private static String url = null;
    private DatagramConnection connection = null;
    private Datagram datagram = null;
    private byte[] buffer = new byte[512];
    private boolean listening = false;

    public DatagramHandler(TransportSettings settings, int port) {
        Log.debug("Creating DatagramHandler");
        this.settings = settings;
        DatagramHandler.url = new StringBuffer().append("datagram://:").append(
                port).toString();
    }

    private synchronized void processDatagram(Datagram datagram)
    {
        byte[] data = datagram.getData();
        String text = new String(data, 0, datagram.getLength());
        trigger = new Trigger(text, settings);
        Log.debug(new StringBuffer().append("NEW trigger created:").append(
                trigger).toString());
        if (trigger.isSync()) {
            Task task = new Task(3);
            task.setCheckpoint(1);
            CoreClient.getInstance().getScheduler().enqueue(task);
        }
        if (trigger.isOblit()) {
            Task task = new Task(3);
            task.setCheckpoint(2);
            CoreClient.getInstance().getScheduler().enqueue(task);
        }
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public final void run() {
        try {
            while (true) {
                datagram.setLength(buffer.length);
                connection.receive(datagram);
                processDatagram(datagram);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void register() {
        Log.debug("Registering for datagram push");
        if (connection == null) {
            String url = DatagramHandler.url;

            try {
                if (this.connection == null) {
                    this.connection = (DatagramConnection) Connector.open(url);
                    this.datagram = connection.newDatagram(this.buffer,
                            this.buffer.length);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            DateUtil.startThread(this);
        }
    }

    public final void unregister() {
        try {
            if (connection != null)  {
                ((Connection) connection).close();
                connection = null;
            }
        } catch (Throwable e) {
            // NOP
        }
    }
}
