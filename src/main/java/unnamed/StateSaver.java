/*
 * Writes a DownloadTask to XML: its URL, name, folder and schedule, its sizes and state, and one
 * THREAD element per worker with its range and byte count. This is the layout that
 * DownloadTask.retry() reads back.
 */
package unnamed;

import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;

import org.xmlpull.v1.XmlSerializer;

/**
 * Stateless helper; the only entry point is the static save method.
 */
public final class StateSaver
{
    /**
     * Needs a non-null dwn.url; the XML is built by a pull-parser serializer that writes UTF-8 to
     * a part file.
     */
    public static void save(DownloadTask dwn, String xmlFile) throws Exception
    {
        FileOutputStream out = null;
        XmlSerializer serializer = Xml.newSerializer();
        boolean failed = false;
        //create xml file
        File f = new File(xmlFile);
        // The snapshot is written beside the old one, which is deleted only once the new one is
        // whole, so a failed write keeps the previous snapshot. The name holds no ".xml", so the
        // service never takes it for a saved task.
        File xmlF = new File(f.getParent(), "~" + f.getName().replace(".xml", ".part"));

        try
        {
            // For a target of /t/ab.xml the part file is /t/~ab.part; a leftover part file is kept
            // by createNewFile and then truncated when the stream opens it.
            xmlF.createNewFile();
            out = new FileOutputStream(xmlF);
            serializer.setOutput(out, "UTF-8");
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, "FILE");
            serializer.startTag(null, "url");
            serializer.text(dwn.url.toString());
            serializer.endTag(null, "url");
            serializer.startTag(null, "FileName");
            serializer.text(dwn.fileName);
            serializer.endTag(null, "FileName");
            serializer.startTag(null, "OutputDirectory");
            serializer.text(dwn.outputDirectory);
            serializer.endTag(null, "OutputDirectory");
            serializer.startTag(null, "ThreadUserAsked");
            serializer.text(String.valueOf(dwn.requestedThreads));
            serializer.endTag(null, "ThreadUserAsked");
            serializer.startTag(null, "Schedule");
            // Flags are written as "True" or "False".
            if(dwn.scheduled) serializer.text("True");
            else serializer.text("False");
            serializer.endTag(null, "Schedule");

            // The five schedule fields are written only for scheduled tasks.
            if(dwn.scheduled)
            {
                serializer.startTag(null, "ScheduleMonth");
                serializer.text(String.valueOf(dwn.scheduleMonth));
                serializer.endTag(null, "ScheduleMonth");
                serializer.startTag(null, "ScheduleYear");
                serializer.text(String.valueOf(dwn.scheduleYear));
                serializer.endTag(null, "ScheduleYear");
                serializer.startTag(null, "ScheduleDay");
                serializer.text(String.valueOf(dwn.scheduleDay));
                serializer.endTag(null, "ScheduleDay");
                serializer.startTag(null, "ScheduleHours");
                serializer.text(String.valueOf(dwn.scheduleHours));
                serializer.endTag(null, "ScheduleHours");
                serializer.startTag(null, "ScheduleMin");
                serializer.text(String.valueOf(dwn.scheduleMinute));
                serializer.endTag(null, "ScheduleMin");
            }

            serializer.startTag(null, "date");
            serializer.text(DownloadUtils.getCurrentTimestamp());
            serializer.endTag(null, "date");
            serializer.startTag(null, "FileSize");
            serializer.text(String.valueOf(dwn.fileSize));
            serializer.endTag(null, "FileSize");
            serializer.startTag(null, "SizeDownloaded");
            serializer.text(String.valueOf(dwn.downloaded));
            serializer.endTag(null, "SizeDownloaded");
            serializer.startTag(null, "LastState");
            // The state is written as its number (-1 to 4), not as a stateNames entry.
            serializer.text(String.valueOf(dwn.state));
            serializer.endTag(null, "LastState");
            serializer.startTag(null, "AutomaticLaunch");
            if (dwn.autoLaunch) serializer.text("True");
            else serializer.text("False");
            serializer.endTag(null, "AutomaticLaunch");
            serializer.startTag(null, "onlywifi");
            if (dwn.onlyWifi) serializer.text("True");
            else serializer.text("False");
            serializer.endTag(null, "onlywifi");
            serializer.startTag(null, "THREADCOUNT");
            serializer.text(String.valueOf(dwn.threadCount));
            serializer.endTag(null, "THREADCOUNT");
            serializer.startTag(null, "THREADLIST");
            // Workers are written in list order; retry() reads back only ThreadRangeStart,
            // ThreadRangeStop and THREADDOWNLOADED.
            for(final DownloadThread worker : dwn.threads)
            {
                serializer.startTag(null, "THREAD");
                serializer.startTag(null, "ThreadNumber");
                serializer.text(String.valueOf(worker.threadId));
                serializer.endTag(null, "ThreadNumber");
                serializer.startTag(null, "ThreadRangeStart");
                serializer.text(String.valueOf(worker.rangeStart));
                serializer.endTag(null, "ThreadRangeStart");
                serializer.startTag(null, "ThreadRangeStop");
                serializer.text(String.valueOf(worker.rangeEnd));
                serializer.endTag(null, "ThreadRangeStop");
                serializer.startTag(null, "THREADDOWNLOADED");
                serializer.text(String.valueOf(worker.bytesDone));
                serializer.endTag(null, "THREADDOWNLOADED");
                serializer.startTag(null, "ThreadLastState");
                serializer.text(String.valueOf(worker.status));
                serializer.endTag(null, "ThreadLastState");
                serializer.endTag(null, "THREAD");
            }

            serializer.endTag(null, "THREADLIST");

        } catch (Exception ex)
        {
            // Errors are printed, not thrown; only Xml.newSerializer and the names run outside the
            // try.
            ex.printStackTrace();
            failed = true;
        }
        finally
        {
            try
            {
                // The root is closed and the stream flushed even after a failure, but the result
                // is used only when nothing failed.
                serializer.endTag(null, "FILE");
                serializer.endDocument();
                serializer.flush();
                out.close();
                if(!failed)
                {
                    // Between the delete and the rename no snapshot exists under the target name.
                    if(f.exists()) f.delete();
                    xmlF.renameTo(f);
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
            finally
            {
                // Closing again has no effect on a stream that is already closed.
                if(out != null) out.close();
            }
        }
    }
}
