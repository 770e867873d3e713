package quasalor.javafx;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * This service is used to manage downloads. It saves the data into a
 * temprorary directory of the current users default file storage area.
 *
 */
public class DownloadService extends Service<File>
{

  private final URL url;
  private int downloaded;
  private int size;
  private final static int MAX_BUFFER_SIZE = 1024;
  private boolean paused = false;

  /**
   * Creates a new DownloadService object.
   *
   * @param url URL of resource to be saved to local HDD.
   */
  public DownloadService(URL url)
  {
    this.url = url;
    this.downloaded = 0;
    this.size = -1;
  }

  public String getUrl()
  {
    return url.toString();
  }

  public int getSize()
  {
    return size;
  }

  /**
   * Just cancel the task while keeping track of how much bytes have been already
   * downloaded.
   */
  public void pause()
  {
    // paused is set before cancel so the cancelled handler reports a pause. reset returns the
    // service to READY, which start() needs on resume.
    paused = true;
    cancel();
    reset();
  }

  /**
   * Just start the task again if already paused
   */
  public void resume()
  {
    paused = false;
    start();
  }

  @Override
  protected Task<File> createTask()
  {
    return new Task<File>() {
      @Override
      protected File call() throws Exception
      {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        final int start;
        synchronized (DownloadService.this)
        {
          start = downloaded;
        }
        // The Range header asks only for bytes after those already saved, so a resumed task
        // continues from downloaded.
        connection.setRequestProperty( "Range", "bytes=" + start + "-" );
        connection.connect();
        // Any 2xx status counts as success, including 206 for a partial range.
        if ( connection.getResponseCode() / 100 != 2 )
        {
          throw new Exception( connection.getResponseMessage() + " " + url );
        }
        // Stored in the field, so getSize reports -1 until a connection supplies a length.
        int length = connection.getContentLength();
        size = ( length > 0 && connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL ) ? start + length : length;

        if ( size == 0 )
        {
          throw new Exception( "Zero File Size ?!" );
        }

        // Get URL File Name
        String fileName = url.getFile();

        // Build output file
        fileName = fileName.substring( fileName.lastIndexOf( '/' ) + 1 ).replace( "%20", "_" );

        // Only the last path segment is kept, with encoded spaces turned into underscores. For
        // example, /files/my%20doc.pdf becomes my_doc.pdf in the temp directory.
        File fileRef = new File( System.getProperty( "java.io.tmpdir" ), fileName );
        InputStream stream = null;

        try (
            RandomAccessFile file = new RandomAccessFile( fileRef, "rw" ))
        {
          // "rw" keeps existing contents, and seeking to downloaded makes resumed data follow the
          // bytes already written.
          file.seek( start );
          stream = connection.getInputStream();

          this.updateMessage( "Downloading:" );

          // Cancellation is checked only between reads, so a pause takes effect after the current
          // read returns.
          while (!isCancelled())
          {
            byte[] buffer;
            // Each read is capped at 1024 bytes, or at the bytes left when fewer remain.
            if (size < 0 || (size - downloaded) > MAX_BUFFER_SIZE)
            {
              buffer = new byte[MAX_BUFFER_SIZE];
            } else if ((size - downloaded) <= 0)
            {
              break;
            } else
            {
              buffer = new byte[size - downloaded];
            }

            int read = stream.read( buffer );

            if (read == -1)
            {
              break;
            }
            // downloaded is a field, so it survives pause and the next task starts its range from
            // it.
            synchronized (DownloadService.this)
            {
              if (isCancelled())
              {
                break;
              }
              downloaded += read;
            }

            // Updating our Task progress.
            this.updateProgress( Math.min( downloaded, size ), size );

            file.write( buffer, 0, read );
          }
        } finally
        {
          if (stream != null)
          {
            try
            {
              stream.close();
            } catch (Exception e)
            {
              //Simple attempt to avoid resource leakage.
            }
          }
        }
        return fileRef;
      }

      @Override
      protected void failed()
      {
        updateMessage( getException().getMessage() );
        getException().printStackTrace();
      }

      @Override
      protected void cancelled()
      {
        if (paused)
        {
          updateMessage( "Download Paused !" );
        } else
        {
          updateMessage( "Download Cancelled !" );
        }

      }
    };
  }
}
