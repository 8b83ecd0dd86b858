package com.renvetor.phx.process;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Drains one stream of a child process on its own thread, echoing each line to standard output
 * prefixed by the stream type, so the child is not blocked on a full pipe.
 */
public class ProcessHandler extends Thread {
    
     InputStream inputStream;
     String streamType;

     public ProcessHandler(InputStream inputStream, String streamType) {
        this.inputStream = inputStream;
        this.streamType = streamType;
     }

     public void run() {
        try {
           InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
           BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
           String line = null;
           // The loop ends when the process closes the stream; any read error is printed and the
           // thread stops.
           while ((line = bufferedReader.readLine()) != null) {
              System.out.println(streamType + " -> " + line);
           }
           bufferedReader.close();
        } catch(Exception e) {
           System.out.println(e);
        }
     }
}
