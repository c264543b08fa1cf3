/*
 * Receives UDP datagrams and appends each one to a rotating log file as a decimal byte-length
 * header line followed by the raw payload, syncing to disk after every record. The static
 * readRecord and savePosition let another process read the same files one record at a time,
 * keeping its file name and byte offset in a separate position file. initialize binds a
 * non-blocking channel and reopens the newest log file for appending after cutting off any partly
 * written trailing record. processIncoming can then drain every waiting datagram on each call
 * without blocking.
 */
package com.rj.loggingdaemon;

import com.brirevex.ExceptionFormatter;
import com.brirevex.StringUtils;
import com.rj.common.io.FileUtil;
import com.rj.common.xmlparser.Document;
import com.rj.serveragent.ReturnPoint;
import com.rj.serveragent.ServerAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

public class LoggingDaemon extends ServerAgent
{
    /**
     * A datagram longer than this many bytes has its excess silently discarded by
     * DatagramChannel.receive.
     */
    final static int bufferSize  = 10000;
    Integer bindPort = null;
    /**
     * Rotation threshold in bytes, default 10000000. It is checked before each write, so a file
     * can pass it by one record.
     */
    Integer maxLoggerFileSize = null;
    DatagramChannel datagramChannel = null;
    Integer pollLimit = 1000;
    String loggerFileName = null;
    String currentLogFileName = null;
    File currentLogFile = null;
    FileOutputStream logFileStream = null;
    
    @Override
    public void initialize() throws IOException 
    {
        initializeServer();
        bindPort = config.getInteger("LoggerBindPort");
        datagramChannel = DatagramChannel.open();
        datagramChannel.socket().setReceiveBufferSize(100000);
        InetAddress localAddresses = InetAddress.getByName("0.0.0.0");
        InetSocketAddress socketAddress = new InetSocketAddress(localAddresses, bindPort);
        datagramChannel.socket().setReuseAddress(true);
        datagramChannel.socket().bind(socketAddress);
        // In non-blocking mode, receive returns null when nothing is waiting, which ends the drain
        // loop in processIncoming.
        datagramChannel.configureBlocking(false);

        loggerFileName = config.getValue("LoggerFileName");
        maxLoggerFileSize = config.getInteger("MaxLoggerFileSize", 10000000);

        // Writing resumes in the newest existing log file; when there is none, it starts at
        // LoggerFileName + ".0".
        currentLogFileName = FileUtil.getLatestFileName(loggerFileName);
        if(currentLogFileName == null)
            currentLogFileName = loggerFileName + ".0";
        currentLogFile = new File(currentLogFileName);
        // Truncation runs before the file is opened in append mode, so new records follow the last
        // complete record instead of a cut payload.
        truncateIncompleteRecord();
        if(currentLogFile.exists() == false)
            currentLogFile.createNewFile();
        logFileStream = new FileOutputStream(currentLogFile, true);
        
    }

    // Cuts off a trailing record whose payload was only partly written.
    private void truncateIncompleteRecord() throws IOException
    {
        if(currentLogFile.exists())
        {
            // Walks each header line and skips its payload. lastPos tracks the end of the last
            // complete record. ISO-8859-1 reads one char per byte, so the lengths count bytes.
            FileInputStream fStream = new FileInputStream(currentLogFile);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fStream, StandardCharsets.ISO_8859_1));
            String line = new String();
            Long lastPos = 0L;
            Boolean done = false;
            Boolean corruptRecordFound = false;
            Long totalLineLengths = 0L;
            // Example: a 10-byte file holds "3\nabc" and then "9\nxy". After the first record
            // totalLineLengths is 5, so lastPos becomes 5. The second header adds 2 and 9 for a
            // total of 16, which exceeds 10, so the file is truncated to 5 bytes.
            while(done == false && corruptRecordFound == false)
            {
                if((line = bufferedReader.readLine()) != null)
                {
                    totalLineLengths += line.length() + 1;
                    // A header that does not parse as an integer throws NumberFormatException out
                    // of initialize.
                    Integer payLoadLength = Integer.parseInt(StringUtils.clean(line));
                    totalLineLengths += payLoadLength;
                    if(currentLogFile.length() >= totalLineLengths)
                    {
                        bufferedReader.skip(payLoadLength);
                        lastPos = totalLineLengths;
                    }
                    else
                    {
                        corruptRecordFound = true;
                    }
                    if(currentLogFile.length() == lastPos)
                        done = true;
                }
                else
                {
                    done = true;
                }
            }
            fStream.close();
            if(corruptRecordFound)
                FileUtil.truncateFile(currentLogFileName, lastPos);
        }
    }

    @Override
    public void shutdown() throws IOException
    {
        if(datagramChannel != null)
        {
            datagramChannel.close();
            datagramChannel = null;
        }
    }
    
    @Override
    public void processIncoming() throws IOException 
    {
        ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
        Boolean done = false;
        while(done == false)
        {
            // Get the next n bytes off the channel...
            buffer.clear();
            // Each pass reads one datagram into the cleared buffer, and the buffer's position then
            // gives the received length.
            SocketAddress sender = datagramChannel.receive(buffer);
            // A null sender means no datagram is waiting.
            if(sender != null)
            {
                // Payload bytes are decoded with the platform default charset, the same charset
                // writeData uses to encode them again.
                String nextMessage = new String(buffer.array(), 0, buffer.position());
                logger.info("LoggingDaemon::Wrinting data to Log. Length:" + nextMessage.length());
                writeData(nextMessage);
            }
            else
            {
                done = true;
            }
        }
    }

    private void writeData(String nextMessage) throws IOException 
    {
        // With the default limit, a file at 9999990 bytes still takes the next record. Only once
        // its length passes 10000000 is the stream closed and a new file opened, and opening it
        // truncates any file already at that name.
        if(currentLogFile.length() > maxLoggerFileSize)
        {
            logFileStream.close();
            currentLogFileName = FileUtil.getNextFileName(currentLogFileName);
            currentLogFile = new File(currentLogFileName);
            logFileStream = new FileOutputStream(currentLogFile, false);
        }
        // Header and payload are measured and encoded with the same default charset, so the header
        // counts exactly the payload bytes written; "abc" is written as "3\nabc".
        Integer messageSize = nextMessage.getBytes().length;
        // The header is the payload's length in bytes, followed by "\n". The reader reads that many
        // bytes after the header.
        String lengthRecord = messageSize.toString() + "\n";
        logFileStream.write(lengthRecord.getBytes());
        logFileStream.write(nextMessage.getBytes());
        logFileStream.flush();
        // Each record is forced to disk before the next datagram is handled, so after a crash only
        // a record still being written can be partial, and truncateIncompleteRecord removes it on
        // restart.
        logFileStream.getFD().sync();
    }
    
    @Override
    public void onMessage(ReturnPoint retPoint, String s) 
    {
        System.out.println("Server Received:" + s);
        Document doc = new Document(s);
        handleDocument(retPoint, doc);
    }
    
    public static String readRecord(String lastPositionFileName, Boolean deleteCompletedLogFiles) throws IOException
    {
        String nextRecord = null;
        String lastLoggerFileRead = null;
        Integer lastPositionByteRead = 0;
        try
        {
            // The position file holds the log file name on its first line and the byte offset on
            // its second. Any failure reading or parsing it leaves the file name null, and the
            // method then returns null.
            String positionFields[] = FileUtil.readLines(lastPositionFileName);
            lastLoggerFileRead = positionFields[0];
            lastPositionByteRead = Integer.parseInt(positionFields[1]);
        }
        catch(Exception e)
        {
                
        }
        File lastLoggerFile = lastLoggerFileRead != null ? new File(lastLoggerFileRead) : null;
        if(lastLoggerFileRead != null && lastLoggerFile.exists())
        {
            // At the end of the current file, reading moves on only when the next file already
            // exists. The new position is saved at offset 0 before the finished file is optionally
            // deleted; otherwise the position stays where it is and null is returned.
            if(lastLoggerFile.length() == lastPositionByteRead)
            {
                String nextLoggerFileName = FileUtil.getNextFileName(lastLoggerFileRead);
                File nextLoggerFile = new File(nextLoggerFileName);
                if(nextLoggerFile.exists())
                {
                    savePosition(lastPositionFileName, nextLoggerFileName, 0);
                    if(deleteCompletedLogFiles)
                        lastLoggerFile.delete();
                    lastLoggerFile = nextLoggerFile;
                    lastLoggerFileRead = nextLoggerFileName;
                    lastPositionByteRead = 0;
                }
            }
            if(lastLoggerFile.length() > lastPositionByteRead)
            {
                FileInputStream fStream = new FileInputStream(lastLoggerFile);
                // ISO-8859-1 reads one char per byte, as the header counts bytes.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fStream, StandardCharsets.ISO_8859_1));

                String line = new String();

                // The offset is skipped on the raw stream before the BufferedReader has read
                // anything, so the reader's first line is the header at that offset.
                fStream.skip(lastPositionByteRead);
                if((line = bufferedReader.readLine()) != null)
                {
                    Integer messageSize = 0;
                    try
                    {
                        // A header that does not parse leaves messageSize at 0, so the line is
                        // consumed as an empty record.
                        messageSize = Integer.parseInt(line);
                    }
                    catch(Exception e)
                    {
                        System.out.println("zzzz");
                    }
                    // A record is returned only when its whole payload is in the file. A partly
                    // written record returns null and leaves the position unchanged, so the next
                    // call tries it again. Example: offset 0, header "3" and a 5-byte file give 0
                    // + 1 + 1 + 3 = 5, so "abc" is returned and offset 5 is saved.
                    if(lastLoggerFile.length() >= lastPositionByteRead + line.length() + 1 + messageSize)
                    {
                        char messageArray[] = new char[messageSize];
                        bufferedReader.read(messageArray);
                        if(messageArray.length == messageSize)
                        {
                            // Turning the chars back into their original bytes and decoding those
                            // with the default charset reverses the encoding writeData used.
                            nextRecord = new String(new String(messageArray).getBytes(StandardCharsets.ISO_8859_1));
                            savePosition(lastPositionFileName, lastLoggerFileRead, lastPositionByteRead+line.length() + 1 + messageSize);
                        }
                    }
                }
                bufferedReader.close();
            }
        }
        return nextRecord;
    }

    public static void savePosition(String lastPositionFileName, String logFileName, Integer logFileOffset) throws IOException
    {
        File positionFile = new File(lastPositionFileName);
        // The position file is overwritten, not appended to, and synced before returning, so after
        // a restart reading resumes from the last saved record.
        FileOutputStream lastPositionStream = new FileOutputStream(positionFile, false);
        lastPositionStream.write((logFileName + "\n" + logFileOffset.toString()).getBytes());
        lastPositionStream.flush();
        lastPositionStream.getFD().sync();
        lastPositionStream.close();
    }
    
    public static void main(String[] args) 
    {
        if (args.length < 1) 
        {
            System.out.println("Format:LoggingDaemon Config.xml ");
            return;
        }
        Logger logger = Logger.getLogger("LoggingDaemon.log");
        LoggingDaemon loggerDaemon = new LoggingDaemon();
        try
        {
            loggerDaemon.loadConfig(args[0]);
            logger = loggerDaemon.logger;
            loggerDaemon.prepare();
            loggerDaemon.runLoop();
            logger.info("LoggingDaemon:: completed successfully");
        }
        catch (Throwable e)
        {
            ExceptionFormatter.logException(e, logger);
        }
        
    }    
}
