/*
 * Uploads a file image over TCP port 4243 to a device, in chunks of at most 512 bytes, each
 * preceded by an FLHdr header written field by field through reflection as big-endian ints. The
 * Upload button sets state and starts a thread whose run() calls upload(), so a second press is
 * ignored while one transfer is going. upload() opens the socket and streams, does the start-up
 * handshake chosen by Algorithm, streams the chunks with replies read as FLHdr objects, and then
 * sends the closing commands. The Reboot button opens a connection of its own and sends only a
 * reboot command. The socket and both streams are fields shared by upload, the reboot handler and
 * the send and receive helpers, so every send must come after they are opened.
 */
import java.awt.Button;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;

import javax.swing.BoxLayout;

/**
 * Runnable so that upload() runs off the AWT event thread and the dialog keeps repainting while
 * notesText fills with progress.
 */
public class flashloader2 extends Dialog implements Runnable{
    /**
     * Command codes placed in FLHdr.proc; a reply counts as success only when its proc equals
     * KFLASH_ACK.
     */
    final int KFLASH_INIT = 1;
    final int KFLASH_WRITE = 2;
    final int KFLASH_BURN = 3;
    final int KFLASH_CLEAN = 4;
    final int KFLASH_NOP1 = 5;
    final int KFLASH_REBOOT = 6;
    final int KFLASH_MALLOC = 7;
    final int KFLASH_SMALL_INIT = 11;
    final int KFLASH_SMALL_ADD =12;
    final int KFLASH_GETERR =13;
    final int KFLASH_ACK = 100;
    final int KFLASH_ERR = -1;
    final int PKT_KFLASH = 200;
    /**
     * HDRSIZE matches what sendObject writes for FLHdr: eight int fields of 4 bytes each, 32
     * bytes. SECTORSIZE is 32768, so 64 full chunks of BLKSIZE fill one sector.
     */
    final int BLKSIZE = 512;
    final int HDRSIZE = 32;
    final int SECTORSIZE = 0x8000;
  
    /**
     * EMALLOC is compared with a reply's proc to report the device running out of memory.
     */
    final int EMALLOC = -2;
    final int EOTHER  = -1;

    final int ALG_LARGE1 = 1;
    final int ALG_LARGE2 = 2;
    final int ALG_SMALL  = 5;

    /**
     * Selects one of three upload sequences in upload(); nothing in this class assigns it after
     * this, so ALG_SMALL is the one used.
     */
    int Algorithm = ALG_SMALL;

    Socket skt;
    DataOutputStream os;
    DataInputStream is;
    Thread thread;
    
  /**
   * DataOutputStream writes each int as 4 big-endian bytes and each float as its 4-byte IEEE bits.
   */
  void sendPrim(int v) throws IOException
  {
        os.writeInt(v);
  }  
        
  void sendPrim(float v) throws IOException
  {
        os.writeFloat(v);
  }
      
  void sendPrim(byte[] a) throws IOException
  {
        os.write(a,0,a.length);
  }
        
  /**
   * Arrays go out without a length prefix, so the receiver must already know how many elements to
   * read.
   */
  void sendPrim(int[] a) throws IOException
  {
      for (int i=0;i<a.length;i++)
            os.writeInt(a[i]);
  }
                
  void sendPrim(float[] a) throws IOException
  {
        for (int i=0;i<a.length;i++)
            os.writeFloat(a[i]);
  }
                    
  /**
   * Writes the int, float and array fields of o, in the order getDeclaredFields returns them, with
   * no tags or lengths; fields of other types are skipped, reflection failures are swallowed
   * silently and IO failures are thrown.
   */
  void sendObject(Object o) throws IOException
  {        
        Field[] f = o.getClass().getDeclaredFields();
        for (int i=0;i<f.length;i++)
        {
            // Types are matched by name prefix: "int" and "float" are the primitive names, so
            // boxed Integer or Float fields, named java.lang.*, are not sent.
            if (f[i].getType().isArray())
            {
            	try {
                    // doesn't get this far if no fields defined in class
            		if  (f[i].getType().getComponentType().getName().startsWith("byte")) sendPrim((byte[])f[i].get(o));
                    if  (f[i].getType().getComponentType().getName().startsWith("int")) sendPrim((int[])f[i].get(o));
                    if  (f[i].getType().getComponentType().getName().startsWith("flo")) sendPrim((float[])f[i].get(o));
            		}
            	catch (IllegalAccessException e)
            		{}
            	}
            		
        else 
        {
            try {
                if (f[i].getType().getName().startsWith("int"))
                    {
            			sendPrim(f[i].getInt(o));
                    }
        		if (f[i].getType().getName().startsWith("flo"))
                    {
                        sendPrim(f[i].getFloat(o));
                    }
            }
            catch (IllegalAccessException e)
            {
               }
       	}
        }
  }
  

  /**
   * Reads 4 big-endian bytes; DataInputStream throws EOFException if the connection ends first.
   */
  int recvInt()  throws IOException
  {
        return is.readInt();
  }  

  float recvFloat()  throws IOException
  {
      return is.readFloat();
  }
  
  /**
   * The caller must size the array beforehand, since no length is sent.
   */
  void recvArray(byte[] a)  throws IOException
  {
        is.read(a);
  }
        
  void recvArray(int[] a)  throws IOException
  {
        for (int i=0;i<a.length;i++)
            a[i]=is.readInt();
  }
                
  void recvArray(float[] a)  throws IOException
  {
      for (int i=0;i<a.length;i++)
           a[i]=is.readFloat();
  }
                    
  /**
   * Mirror of sendObject: overwrites the int and float fields of o in declared order, so for an
   * FLHdr it consumes 32 bytes, eight ints, from the stream; array fields are filled in place.
   */
  void recvObject(Object o) throws IOException
  {
      Field[] f = o.getClass().getDeclaredFields();
      for (int i=0;i<f.length;i++)
      {
    	  if (f[i].getType().isArray())
		  {
			  try {
				  // doesn't get this far if no fields defined in class
				  if  (f[i].getType().getComponentType().getName().startsWith("byte")) recvArray((byte[])f[i].get(o));
				  if  (f[i].getType().getComponentType().getName().startsWith("int")) recvArray((int[])f[i].get(o));
				  if  (f[i].getType().getComponentType().getName().startsWith("flo")) recvArray((float[])f[i].get(o));
				  }
			  catch (IllegalAccessException e)
			  {
				  System.out.println("error="+e.toString());
			  }
		  }
	  	  else
	  	  {
	  		  try {
	  			  if (f[i].getType().getName().startsWith("int"))
	  			  {
	  				  f[i].setInt(o,recvInt());
	  			  }
	  			  if (f[i].getType().getName().startsWith("flo"))
	  			  {
	  				  f[i].setFloat(o,recvFloat());
	  			  }
	  		  }
	  		  catch (IllegalAccessException e)
	  		  {
	  				  System.out.println("error="+e.toString());
	  		  }
	  	  }

      }
  }
  
 

    /**
     * 0 when idle, 1 while an upload runs; the Upload handler sets it to 1 before starting the
     * thread, and run() resets it to 0 when done.
     */
    int state=0;
        
    /**
     * Does nothing unless the Upload handler set state first; an exception's message is appended
     * to the notes, and state returns to 0 even after a failure so Upload works again.
     */
    public void run()
    {
        if (state!=0)
        {
            try {
                state=1;
                upload();
            }
            catch (Exception ex)
            {
                notesText.append(ex.getMessage());
            }
        state=0;
        }
    }
    
    /**
     * Header-only command: size is just HDRSIZE because no payload follows, and the address is
     * zero.
     */
    void sendFLcmd(int cmd,int len) throws IOException
    {
       FLHdr fl = new FLHdr();
       fl.pkt = PKT_KFLASH;
       fl.size = HDRSIZE;
       fl.id = 0;
       fl.reserved = 0;
       fl.proc = cmd;
       fl.address = 0;
       fl.len = len;
       fl.checksum =0;
       sendObject(fl);
    }

    /**
     * Same as above with an explicit address, used by the small-mode start-up with 65536.
     */
    void sendFLcmd(int cmd,int len,int addr) throws IOException
    {
       FLHdr fl = new FLHdr();
       fl.pkt = PKT_KFLASH;
       fl.size = HDRSIZE;
       fl.id = 0;
       fl.reserved = 0;
       fl.proc = cmd;
       fl.address = addr;
       fl.len = len;
       fl.checksum =0;
       sendObject(fl);
    }


    
   /**
    * Adds the first len bytes as unsigned values 0..255: bytes {0xFF, 0x01} give 255 + 1 = 256. A
    * full 512-byte chunk sums to at most 130560, so the int cannot overflow.
    */
   int csum(byte[] bytes,int len)
    {
        int cs=0;
        for (int i=0;i<len;i++)
        {  int unsigned = bytes[i];
           if (unsigned<0)
              unsigned+=256;
            cs+=unsigned;
        }
        return cs;
    }
     
    void upload() throws Exception
    {
        notesText.setText("");
        notesText.append("Initialising \n");
        skt = new Socket(ipText.getText(),4243);
        os = new DataOutputStream(skt.getOutputStream());
        is = new DataInputStream(skt.getInputStream());
        File file = new File(fileText.getText());
        FileInputStream fileis = new FileInputStream(file);
        byte[] buf = new byte[BLKSIZE];
        int ptr=0;       
        // blocks counts whole sectors only: a 100000-byte file gives 100000/32768 = 3. It drives
        // just the burn progress loop.
        int imagelength=(int)file.length();
        int blocks= imagelength/SECTORSIZE;
            
        FLHdr fl= new FLHdr();FLHdr recvfl = new FLHdr();                 

        notesText.append("Sending data to host. Local port="+skt.getLocalPort()+"\n");
			
        // Start-up handshake per algorithm; each step waits for a reply and throws unless its proc
        // is KFLASH_ACK. These throws happen before the try below, so they reach run(), which
        // shows the message.
        if (Algorithm ==ALG_LARGE2)
        {
          sendFLcmd(KFLASH_MALLOC,imagelength);
          recvObject(recvfl);
          if (recvfl.proc != KFLASH_ACK)
                throw new Exception("Cannot allocate memory\n");

          sendFLcmd(KFLASH_INIT,0);
          recvObject(recvfl);
          if (recvfl.proc != KFLASH_ACK)
                throw new Exception("No Ack from device\n");
          }    
                
        if (Algorithm==ALG_LARGE1)
          {
             sendFLcmd(KFLASH_INIT,0);
             recvObject(recvfl);
             if (recvfl.proc != KFLASH_ACK)
                 throw new Exception("No Ack from device\n");
             }
              
        if (Algorithm==ALG_SMALL)
             {
	      // Address 65536 is the same offset that each small-mode chunk adds to its position in
	      // the file.
	      sendFLcmd(KFLASH_SMALL_INIT,0,65536);
              recvObject(recvfl);
              if (recvfl.proc != KFLASH_ACK)
                 throw new Exception("Cannot initialise\n");
             }


                  
        ptr=0;          
        try {
               boolean finnished; 		    
               do  {
                  int bytes = fileis.read(buf,0,BLKSIZE);
                  // read returns -1 at end of file: that read becomes an empty last chunk.
                  if (bytes<0) bytes=0;
        	  // A short read marks the last chunk; a file whose length is an exact multiple of
        	  // BLKSIZE ends with the empty chunk of the end-of-file read.
        	  finnished =(bytes<BLKSIZE) ;
                  // Chunks are 512 bytes, so ptr lands exactly on each multiple of 32768. For
                  // imagelength 100000, ptr 65536 prints "Sector:3/4".
                  if (Algorithm!=ALG_SMALL &&( ptr % SECTORSIZE ==0 ))                          
                     notesText.append("Sector:"+(ptr/SECTORSIZE+1)+"/"+(imagelength/SECTORSIZE+1)+" transfering data.\n");
                  if (Algorithm==ALG_SMALL && ptr % SECTORSIZE==0)
                     notesText.append("Sector:"+(ptr/SECTORSIZE+1)+"/"+(imagelength/SECTORSIZE+1)+" transfering and burning data.\n");
                  // Each chunk gets a header whose address is its offset in the file and whose
                  // size counts header plus payload; the raw bytes follow at once, and a reply is
                  // awaited before the next read.
                  if (Algorithm==ALG_LARGE1)
                  {
                      fl.pkt = PKT_KFLASH;
                      fl.proc = KFLASH_WRITE;
                      if (Algorithm==ALG_LARGE1)
                      fl.address = ptr;
                      else
                      fl.address = ptr+65536;
                      
                      fl.len = bytes;
                      fl.size = bytes+HDRSIZE;
                      fl.checksum = csum(buf,bytes);
                      sendObject(fl);
                      os.write(buf,0,bytes);
                      recvObject(recvfl);

                      // EMALLOC is tested before the general check so that out of memory is
                      // reported as such.
                      if (recvfl.proc == EMALLOC)
                         throw new Exception ("Out of Memory\n");
                      if (recvfl.proc != KFLASH_ACK)
                          throw new Exception("No Ack from device\n");
                  }

                  // Small mode sends chunks without waiting for replies; it asks for one with
                  // KFLASH_GETERR only after the chunk that starts each sector, once per 64
                  // chunks, starting with the first chunk at ptr 0.
                  if (Algorithm ==ALG_SMALL)
                  {	
                      fl.pkt       = PKT_KFLASH;
                      fl.proc      = KFLASH_SMALL_ADD;
                      fl.address   = ptr+65536;
                      fl.len       = bytes;
                      fl.size      = bytes+HDRSIZE;
                      fl.checksum  = csum(buf,bytes);
                      sendObject(fl);
                      os.write(buf,0,bytes);
                      if ((ptr % SECTORSIZE)==0)
                      {
                         sendFLcmd(KFLASH_GETERR,0);
                         recvObject(recvfl);
                         if (recvfl.proc == EMALLOC)
                         throw new Exception ("Out of Memory\n");
                         if (recvfl.proc != KFLASH_ACK)
                         throw new Exception("No Ack from device\n");
                      }
                      // if this is the last blk to send, then 
                      // then send the flash KFLASH_NOP1 command
                      if (finnished)
                      {
                         // The last chunk is followed by NOP1, which must be acknowledged, then
                         // REBOOT, whose reply is not read.
                         sendFLcmd(KFLASH_NOP1,0);
                         recvObject(recvfl);
                         if (recvfl.proc != KFLASH_ACK)
                           throw new Exception("No Ack from device\n");
                         notesText.append("Rebooting (finished)\n");
                         sendFLcmd(KFLASH_REBOOT,0);
                        }
                   }

                // Advancing by the bytes actually read keeps the next chunk's address contiguous;
                // the final empty chunk leaves ptr at the file length.
                ptr+=bytes;
            }
            while (!finnished);
            // The large modes burn only after all data is sent; the loop just waits 2 seconds per
            // whole sector as progress, so blocks 3 means 6 seconds. The final NOP1's reply is not
            // read.
            if (Algorithm!=ALG_SMALL)
            {
               notesText.append("Burning: \n");
               sendFLcmd(KFLASH_BURN,0);
               recvObject(recvfl);
               if (recvfl.proc != KFLASH_ACK)
                 throw new Exception("No Ack");
               for (int i=0;i<blocks;i++)
               {
                   notesText.append("Burning block "+i+"\n");
                   Thread.sleep(2000);
               }        
            
               notesText.append("Rebooting\n");   
           notesText.append("Finished\n");    
           sendFLcmd(KFLASH_NOP1,0);
        }
        if (Algorithm==ALG_SMALL)
        {
              // On success only the small path closes the socket here; the catch below closes it
              // after a failure inside the transfer.
              skt.close();               
        }
            

        }
         catch (Exception e)
         {
             // Failures in the transfer loop are reported in the notes rather than passed to
             // run(); finally closes the file in every case.
             notesText.append("Exception "+e.toString());
             skt.close();
         }
         finally
         {
             fileis.close();
         }
    }
    
    /**
     * Builds the widgets at once; the dialog is shown by the caller.
     */
    public flashloader2(Frame parent, boolean modal) {
        super(parent, modal);      
        initComponents();
    }
    

    
    private void initComponents() {//GEN-BEGIN:initComponents
        notesText = new TextArea();
        panel1= new Panel();
        label1 = new Label();
        ipText = new TextField();
        label2 = new Label();
        fileText = new TextField();
        fileBrowse = new Button();
        uploadBtn = new Button();
        rebootBtn = new Button();

        // Stacks the notes area above a single row holding the address and file fields and the
        // three buttons.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                closeDialog(evt);
            }
        });
        
        add(notesText);
        
        label1.setText("IP Address");
        panel1.add(label1);

        ipText.setColumns(16);
        panel1.add(ipText);

        label2.setText("Filename");
        panel1.add(label2);

        fileText.setColumns(40);
        panel1.add(fileText);

        fileBrowse.setLabel("Browse");
        fileBrowse.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                fileBrowseActionPerformed(evt);
            }
        });

        panel1.add(fileBrowse);

        uploadBtn.setLabel("Upload");
        uploadBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                uploadBtnActionPerformed(evt);
            }
        });

        panel1.add(uploadBtn);

        rebootBtn.setLabel("Reboot");
        rebootBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                rebootBtnActionPerformed(evt);
            }
        });

        panel1.add(rebootBtn);

        add(panel1);

       
        pack();
    }//GEN-END:initComponents

    private void rebootBtnActionPerformed(ActionEvent evt) {//GEN-FIRST:event_rebootBtnActionPerformed
        try {
            // Each press opens a new connection and replaces the shared skt and streams; failures
            // are printed to the console only.
            skt  = new Socket(ipText.getText(),4243);
            os = new DataOutputStream(skt.getOutputStream());
            is = new DataInputStream(skt.getInputStream());
            
            sendFLcmd(KFLASH_REBOOT,0);
        }
        catch (Exception ex)
        {
            System.out.println(ex.toString());
        }
    }//GEN-LAST:event_rebootBtnActionPerformed

    private void uploadBtnActionPerformed(ActionEvent evt) {//GEN-FIRST:event_uploadBtnActionPerformed
        try 
        {
            // Setting state here, on the event thread, before starting the thread means run()
            // finds it nonzero, and a press during a transfer returns at once.
            if (state ==1)
                return;
            state=1;
            thread = new Thread(this);
            thread.start();
        }
        catch (Exception ex)
        {
            notesText.append(ex.getMessage());        
        }
    }//GEN-LAST:event_uploadBtnActionPerformed

    private void fileBrowseActionPerformed(ActionEvent evt) {//GEN-FIRST:event_fileBrowseActionPerformed
        Frame fm = new Frame();
        FileDialog fd = new FileDialog(fm,"Select");
        fd.setVisible(true);
        // A cancelled dialog gives null directory and file, and leaves Filename as it was.
        if (fd.getFile()!=null) fileText.setText(fd.getDirectory()+fd.getFile());
    }//GEN-LAST:event_fileBrowseActionPerformed
    
    /** Closes the dialog */
    final void closeDialog(WindowEvent evt) {
        setVisible (false);
        dispose();
        
    }
    
    /**
    * @param args the command line arguments
    */
    public static void main (String args[]) {
        // show() on a modal dialog blocks until it is hidden, so exit runs only after the window
        // is closed.
        new flashloader2 (new Frame(), true).show();
        System.exit(0);
    }
    private TextArea notesText;
    private Panel panel1;
    private Label label1;
    private TextField ipText;
    private Label label2;
    private TextField fileText;
    private Button fileBrowse;
    private Button uploadBtn;
    private Button rebootBtn;
    
}
