package com.rj.common.daemon;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.AbstractList;
import java.util.ArrayList;

/**
 * Reads a process stream to its end in a thread of its own, so the process never blocks on a full
 * pipe. With keepLines the lines are kept for getLines; otherwise they are dropped.
 */
public class StreamCollector extends Thread {
	InputStream stream;
	boolean keepLines;
	ArrayList<String> lines=new ArrayList<String>();

	public StreamCollector(InputStream stream,boolean keepLines){
		this.stream=stream;
		this.keepLines=keepLines;
		setDaemon(true);
	}

	@Override
	public void run(){
		try(BufferedReader reader=new BufferedReader(new InputStreamReader(stream))){
			String line;
			while((line=reader.readLine())!=null){
				if(keepLines){
					synchronized(lines){
						lines.add(line);
					}
				}
			}
		}catch(IOException e){
			// the stream was closed: the lines read so far are kept
		}
	}

	/** The lines read, once the stream has ended (waits at most 5 seconds for it). */
	public AbstractList<String> getLines(){
		try{
			join(5000);
		}catch(InterruptedException e){
			Thread.currentThread().interrupt();
		}
		synchronized(lines){
			return new ArrayList<String>(lines);
		}
	}
}
