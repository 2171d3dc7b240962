/*
 * Runs a one-screen updater: the start button checks the serial number, battery and free space,
 * then a worker thread copies the bundled asset "data" to update.zip at the external storage root
 * (plus "data1" as Zen_Config.ini when isEVersion holds). The copy thread posts MSG_POST_COPY_DONE
 * to the UI-thread handler, which starts a second thread that compares the file's CRC32 with
 * CORRECT_CRC_VALUE and posts success or failure. Both threads are built by createNewThreads
 * before mCopy starts, and they share m_wakeLock, which is held from the start of the copy to the
 * end of the check. When the activity stops, an update.zip that holds an updater-script and
 * matches the bundled asset byte for byte triggers a media-mounted broadcast for the storage root.
 */
package com.fennolor.update;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Main extends Activity 
{
	private static final String TAG = "ZEN Touch 2 Update";
	/**
	 * Resolved once when the class loads; every file path in this class is this value plus '/'
	 * plus a file name.
	 */
	private static final String CORRECT_MOUNTPOINT = Environment.getExternalStorageDirectory().getAbsolutePath();
	/**
	 * GetCRC returns -1 on any error, and that never equals this value, so a read failure is
	 * reported as a failed check.
	 */
	private static final long CORRECT_CRC_VALUE = 1366042545L;
	private static final String CORRECT_MODEL = "ZEN Touch 2";
	/**
	 * Compared with the three characters at indexes 4 to 6 of the serial number read by
	 * GetSerialNumber.
	 */
	private static final String CORRECT_SERIAL = "253";
	/**
	 * Read only when checkVersion fails, to choose between the version message and the model
	 * message.
	 */
	private static final int TARGETED_FW = 20038;
	
	/**
	 * Message codes sent from the worker threads to handler; MSG_POST_COPY_DONE is sent first,
	 * then exactly one of the other two.
	 */
	private static final int MSG_CHECK_FAIL = 3;
	private static final int MSG_POST_COPY_DONE = 5;
	private static final int MSG_CHECK_SUCCESS = 7;

	Button btCopy = null;
	Button btQuit = null;
    AssetManager mAM = null;

    ProgressBar pb = null;
    TextView pText = null;
    TextView pWording = null;
    RelativeLayout rl = null;
    /**
     * Both threads are created again for each run by createNewThreads, because a Thread object can
     * be started only once.
     */
    Thread mChecking = null;
    Thread mCopy = null;
    /**
     * Written by mBatteryInfoReceiver while the activity is resumed and read by checkBattery; it
     * keeps its last value while paused.
     */
    int mCurrentBatLevel = 0;
    int nCurrentFw = 0;
    boolean mIsCharging = false;
    
    private PowerManager m_pm = null;
    /**
     * Created as a partial lock in onCreate; the copy thread creates a full lock if this is null,
     * and the check thread releases it and sets it back to null.
     */
    private PowerManager.WakeLock m_wakeLock = null;
    
    private BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() 
    {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if( Intent.ACTION_BATTERY_CHANGED.equals(action) )
			{
				int level = intent.getIntExtra( BatteryManager.EXTRA_LEVEL, 0 );
		        // The default scale of 100 means a missing scale extra treats the level as a
		        // percentage already.
		        int scale = intent.getIntExtra( BatteryManager.EXTRA_SCALE, 100 );				
				// Integer percentage, for example a level of 45 on a scale of 50 gives 45 * 100 /
				// 50 = 90.
				mCurrentBatLevel = ( level * 100 / scale );
				
		        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN );
		        if( status == BatteryManager.BATTERY_STATUS_CHARGING ) 
		        {
		        	mIsCharging = true;
		        }
		        else
		        {
		            mIsCharging = false;
		        }
			}
		}
    };
    
    /**
     * Created during construction on the main thread, so handleMessage runs on the UI thread; the
     * worker threads post here because only that thread may change the views.
     */
    public Handler handler = new Handler() 
    {
		public void handleMessage( Message msg )
		{
			if( msg.what == MSG_POST_COPY_DONE )
			{
                if( BuildConfig.DEBUG ) Log.w( TAG, "Checking Start" );
				// Starting the check from here keeps the CRC pass strictly after the copy thread
				// has finished writing.
				mChecking.start();
			}
			else if( msg.what == MSG_CHECK_SUCCESS )
			{
				pb.setPadding(0, 0, 0, 0);
                pWording.setPadding(10, 0, 0, 0);
                pWording.setTextSize(15);			
                pWording.setText( R.string.Wording_finish );
                pb.setVisibility( View.GONE );
				btCopy.setEnabled( true );
                btCopy.setText( R.string.close );
				// Finishing right away leads to onStop, which sends the rescan broadcast for the
				// new file.
				finish();
			}
			else if( msg.what == MSG_CHECK_FAIL )
			{
				pb.setPadding(0, 0, 0, 0);
                pWording.setPadding(10, 0, 0, 0);
                pWording.setTextSize(15);			
                pWording.setText( R.string.Wording_crc_failed );				
                // Removes the copied file, so onStop finds no update.zip and sends no broadcast.
                File mFile = new File( CORRECT_MOUNTPOINT + '/' + "update.zip" );
                mFile.delete();
                pb.setVisibility( View.GONE );
				btCopy.setEnabled( true );
                // With the label no longer equal to start, the next click takes the finish branch.
                btCopy.setText( R.string.close );
			}
		}
    };

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// The title is the app name followed by the version name from getCurrentVersionName.
		setTitle(	getResources().getString(R.string.app_name) + 
					" " + 
					getCurrentVersionName() );
		mAM = getAssets();

		m_pm = (PowerManager)getSystemService( Context.POWER_SERVICE );
		// Only created here; the copy thread acquires it.
		m_wakeLock = m_pm.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, TAG );

		btCopy = (Button) this.findViewById( R.id.Button01 );
        pb = (ProgressBar) this.findViewById( R.id.progress_icon );
        pWording = (TextView) this.findViewById( R.id.wording_text );
        pb.setVisibility( View.GONE );

        rl = (RelativeLayout) this.findViewById( R.id.rel_layout );		
		pb.setPadding(0, 0, 0, 0);
        pWording.setPadding(10, 0, 0, 0);
        pWording.setTextSize(15);    
        
        btQuit = (Button) this.findViewById( R.id.ButtonQuit );
        btQuit.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				finish();
			}
        });
		
		btCopy.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v ) 
			{
				// The button label doubles as state: the start label runs the checks, and any
				// other label, such as close, finishes the activity.
				if( btCopy.getText().equals( getResources().getString( R.string.start ) ) )
				{
					btQuit.setVisibility( View.GONE );
					
					// Checks run in the order model, battery, space, version; the first failure
					// sets the button to close and shows its message, and the later checks are
					// skipped.
					if( checkModel() == false )
					{
	    	            btCopy.setText( R.string.close );
	    	            pWording.setText( R.string.Wording_model );
					}
					
					else if( checkBattery() == false )
					{
	    	            btCopy.setText( R.string.close );
	    	            pWording.setText( R.string.Wording_battery );
					}
					
					else if( checkSpace() == false )
					{
						btCopy.setText( R.string.close );
						pWording.setText( R.string.Wording_space );
					}

					else if( checkVersion() == false )
					{
						btCopy.setText( R.string.close );
							// Firmware newer than TARGETED_FW shows the version message; otherwise
							// the model message is shown.
							if( nCurrentFw > TARGETED_FW )
						{
							pWording.setText( R.string.Wording_version );
						}
						else
						{
		                    pWording.setText( R.string.Wording_model );                                
						}
					}
					else 
					{	
						// New thread objects are needed on every run because a started Thread
						// cannot be started again.
						createNewThreads();								
						pb.setVisibility( View.VISIBLE );
						pb.setPadding(0, 55, 10, 0);
	                    pWording.setPadding(10, 50, 0, 0);
                        pWording.setText( R.string.Wording_installing );
                        pWording.setTextSize(18);

						// Disabled so the copy cannot be started twice; the handler enables it
						// again once the check ends.
						btCopy.setEnabled( false );		
						mCopy.start();
					}
				}
				else
				{
					finish();
				}
			}
		});
	}

	/**
	 * Returns this package's versionName, or null when the package lookup throws
	 * NameNotFoundException.
	 */
	private String getCurrentVersionName()
	{
		PackageManager manager = getPackageManager();            
	    PackageInfo info = null;        
	    // getting package name    
	    String pname = getPackageName();        
	    try     
	    {                
	        // getting information about your package
	        info = manager.getPackageInfo( pname, 0 );    
	    }
	    catch( PackageManager.NameNotFoundException e ) 
	    {    
	        // not found    
	    }    
	    
	    // retrieving version name
	    String version_name = null;    
	    if( null != info ) 
	    {
	        version_name = info.versionName;            
	    }
	    
	    return version_name;
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		registerReceiver( mBatteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED) );
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Pairs with registerReceiver in onResume, so the receiver is registered exactly while the
		// activity is resumed.
		unregisterReceiver(mBatteryInfoReceiver);
	}
	
	@Override 
	public void onStop() 
	{
		super.onStop();
		// The same path that the copy thread writes and the failure branch deletes.
		File mFile = new File( CORRECT_MOUNTPOINT + '/' + "update.zip" );
		
		if( mFile.exists() ) 
		{
			if( isFirmwareValid( mFile ) && matchesBundledPackage( mFile ) ) 
			{ // announce the storage as mounted so the update file gets rescanned
				Intent it = new Intent( Intent.ACTION_MEDIA_MOUNTED );
				it.setData( Uri.parse("file://" + CORRECT_MOUNTPOINT) );				
				sendBroadcast( it );
			}
		}
	}
	
	/**
	 * True only when the file opens as a zip and contains the updater-script entry; any
	 * IOException, such as a file that is not a zip, returns false.
	 */
	private boolean isFirmwareValid( File inFile ) 
	{
		String targetfile = "META-INF/com/google/android/updater-script"; // target file which we want
		boolean bCheckResult = false;		
		try 
		{
			ZipFile zipFile = new ZipFile( inFile );
			ZipEntry entry = zipFile.getEntry( targetfile );
			if( entry == null ) 
			{ // This zip file is a invalid
				zipFile.close();
			}
			else 
			{
				zipFile.close();
				bCheckResult = true;
			}
		} 
		catch( IOException ioe ) 
		{
	        System.err.println("Unhandled exception:");
	        ioe.printStackTrace();
	        Log.w("ZiiUpdate", ioe.getMessage());
		}
		
		return bCheckResult;
	}

	/**
	 * Compares the file with the bundled asset "data" byte by byte and returns true only when both
	 * streams end at the same point with equal bytes; an IOException returns false.
	 */
	private boolean matchesBundledPackage( File inFile )
	{
		boolean bMatch = false;
		InputStream bundled = null;
		InputStream onDisk = null;
		try
		{
			bundled = new BufferedInputStream( getAssets().open( "data" ) );
			onDisk = new BufferedInputStream( new FileInputStream( inFile ) );
			int a, b;
			do
			{
				a = bundled.read();
				b = onDisk.read();
			} while( (a == b) && (a != -1) );
			bMatch = ( a == b );
		}
		catch( IOException ioe )
		{
			Log.w( TAG, "Compare failed: " + ioe.getMessage() );
		}
		finally
		{
			try { if( bundled != null ) bundled.close(); } catch( IOException e ) { }
			try { if( onDisk != null ) onDisk.close(); } catch( IOException e ) { }
		}
		return bMatch;
	}

	public boolean checkBattery() 
	{
        // For example, 20% while charging passes, 20% on battery fails, 30% passes whether or not
        // it is charging, and 15% fails even while charging.
        return (( mCurrentBatLevel >= 30) || ((mCurrentBatLevel > 15) && (mIsCharging)));		
	}

	public boolean checkVersion() 
	{
        return true; // version is not checked
	}

	public boolean checkModel() 
	{
		if (isMaple())
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public boolean checkSpace()
	{
        StatFs stat = new StatFs( CORRECT_MOUNTPOINT );
        // Both factors are long, so the product of block size and available blocks cannot overflow
        // int; for example, 4096 * 30000 = 122,880,000 bytes exceeds the 104,857,600 limit and
        // passes.
        long blockSize = stat.getBlockSize();        
        long availableBlocks = stat.getAvailableBlocks();
        long blockCount = stat.getBlockCount();
        // more than 100 MB must be free
        if(( availableBlocks * blockSize ) > (100 * 1024 * 1024)) 
        {
            return true;
        }
        else 
        {
            return false;
        }
	}

	public void createNewThreads() 
	{
		mCopy = new Thread()
		{
            public void run()
            {            	
            	// On the first run this is the partial lock from onCreate; after the check thread
            	// sets it to null, a later run creates a full lock here.
            	if( m_wakeLock != null )
            	{
    	    		m_wakeLock.acquire();            		
            	}
            	else
            	{
    	    		m_wakeLock = m_pm.newWakeLock( PowerManager.FULL_WAKE_LOCK, TAG );
    	    		m_wakeLock.acquire();            		
            	}
            	
            	File mFile = new File( CORRECT_MOUNTPOINT + '/' + "update.zip" );
            	if( mFile.exists() != false )
            	{
            		mFile.delete();
            	}
                CopyFile( "data", CORRECT_MOUNTPOINT + '/' + "update.zip" );

                if( isEVersion() == true)
                {
                    CopyFile( "data1", CORRECT_MOUNTPOINT + '/' + "Zen_Config.ini" );
                }
				// CopyFile only prints its errors, so the check still runs, and an incomplete copy
				// shows up as a CRC mismatch.
				handler.sendMessage( handler.obtainMessage( MSG_POST_COPY_DONE, 0, 0 ) );
            }
        };
        
        mChecking = new Thread()
        {
            public void run() 
            {
                if( CRCCheckFile( CORRECT_MOUNTPOINT + '/' + "update.zip" ) == true )
                {
    				handler.sendMessage( handler.obtainMessage( MSG_CHECK_SUCCESS, 0, 0 ) );
                }
                else
                {
    				handler.sendMessage( handler.obtainMessage( MSG_CHECK_FAIL, 0, 0 ) );                     
                }
                
				// Released after the result is posted; setting it to null makes the next run's
				// copy thread create a new lock.
				if( m_wakeLock != null )
				{
					m_wakeLock.release();
					m_wakeLock = null;
				}
            }
        }; 
	}

	public boolean CRCCheckFile( String srcPath )
	{
		return (GetCRC( srcPath ) == CORRECT_CRC_VALUE);
	}
	
	/**
	 * Returns the CRC32 of the whole file, or -1 when any exception occurs, such as a missing
	 * file.
	 */
	public long GetCRC( String srcPath ) 
	{
		long res = -1L;		
		FileInputStream file = null;
		try 
		{
			file = new FileInputStream( srcPath );
			CheckedInputStream check = new CheckedInputStream( file, new CRC32() );
			// The buffer sits above the checked stream, so every byte passes through the CRC even
			// though it is fetched in chunks.
			BufferedInputStream in = new BufferedInputStream( check );
			while( in.read() != -1 )
			{
				// Read file in completely; ignore its contents
			}
			// getValue holds the unsigned 32-bit CRC in a long, in the range 0 to 4294967295.
			res = check.getChecksum().getValue();
		} 
		catch( Exception e )
		{
			// Pass it on
		}
		finally
		{
			try { if( file != null ) file.close(); } catch( IOException e ) { }
		}
		
		return res;
	}

	/**
	 * Copies the asset in 1 KiB chunks; on an error the trace is printed and any partial
	 * destination file stays in place, and the finally block closes whichever streams were opened.
	 */
	public void CopyFile( String srcPath, String dstPath ) 
	{
		InputStream in = null;
		OutputStream out = null;
		try 
		{
			in = mAM.open( srcPath );
			out = new FileOutputStream( dstPath );//copy to sdcard or usb
			byte[] buf = new byte[1024];
			int len;
			while( (len = in.read( buf )) > 0 ) 
			{
				out.write( buf, 0, len );
			}
			in.close();
			out.close();
			
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			try { if( in != null ) in.close(); } catch( IOException e ) { }
			try { if( out != null ) out.close(); } catch( IOException e ) { }
		}
	}
	
	/**
	 * Reads the serial number and keeps characters 4 to 6; a serial shorter than 7 characters
	 * makes substring throw, which is caught, so model stays empty and the result is false. For
	 * example, a serial of "ABCD253XY" gives "253" and passes.
	 */
	private static boolean isMaple()
	{
		String model = "";
		
		try
		{
			model = GetSerialNumber().substring( 4, 7 );
		}
		catch( Exception e )
		{
			
		}		
		if( model.equals( CORRECT_SERIAL ) )
			return true;
		else
			return false;
	}
	
	/**
	 * Makes one read of at most 18 bytes from /factory/serial.txt and returns the kept characters,
	 * or "" when the file is missing or unreadable.
	 */
	private static String GetSerialNumber() 
	{
		File mFile = new File( "/factory/serial.txt" );
		String res = "";
	
		if( mFile.exists() == true )
		{
			byte buf[] = new byte[18];
			res = "";
			BufferedInputStream iStream;
			try
			{
				iStream = new BufferedInputStream( new FileInputStream( mFile ), 18 );
				try
				{
					int thisRead = iStream.read( buf, 0, 18 );
					for( int i = 0; i < thisRead; i++ ) 
					{
						// Keeps only bytes from '0' to 'z', so spaces, newlines and punctuation
						// below '0' are dropped.
						if( (buf[i] <= 'z') && (buf[i] >= '0') )
							res += String.format( "%c", buf[i] );
					}
				}
				finally
				{
					iStream.close();
				}
			}
			catch( IOException ex )
			{
				ex.printStackTrace();
			}
		}
		return res;

	}
	
	/**
	 * Runs cat on build.prop and returns the text after ro.build.version.incremental= up to the
	 * next newline, parsed per chunk of up to 1024 bytes; a later chunk that matches overwrites
	 * the earlier result.
	 */
	private static String ReadIncreamentalInfo()
	{
		String res = "";
		
		try 
		{
			String[] args = { "/system/bin/cat", "/system/build.prop" };
			ProcessBuilder cmd = new ProcessBuilder( args );
			Process process = cmd.start();
			InputStream in = process.getInputStream();
			byte[] buffer = new byte[1024];
			String strTemp;
			while( (in.read( buffer )) != -1 ) 
			{
				strTemp = new String( buffer ).trim();
				
				int nStart = strTemp.lastIndexOf( "ro.build.version.incremental=" );
				if( nStart > 0 )
				{
					// Moves nStart past the key so it points at the first character of the value.
					nStart += "ro.build.version.incremental=".length();
				}
				
				// The value ends at the next newline; if the same chunk holds no newline after it,
				// nothing is taken.
				int nEnd = strTemp.indexOf( "\n", nStart );
				
				if( (nStart > 0) && (nEnd > nStart)  )
				{					
					res = strTemp.substring( nStart, nEnd );
					res = res.trim();		
				}
			}
			in.close();			
		}
		catch( IOException ex ) 
		{
			ex.printStackTrace();
		}
		
		return res;
	}

	/**
	 * True only when ReadMaxVolumeInfo returns "100" or "85"; an empty or any other value gives
	 * false.
	 */
	private static boolean isEVersion()
	{
		String volume = "";
		
		try
		{
            volume = ReadMaxVolumeInfo();
		}
		catch( Exception e )
		{
			
		}		
		if( volume.equals( "100" ) || (volume.equals( "85" )) )
			return true;
		else
			return false;
	}
	
	/**
	 * Uses the same chunked parse as ReadIncreamentalInfo, this time on ZEN_config.bin at the
	 * storage root with the key "0x05="; for example, the line "0x05=85" followed by a newline
	 * yields "85".
	 */
	private static String ReadMaxVolumeInfo()
    {
        String res = "";
        
        try 
        {
            String[] args = { "/system/bin/cat", CORRECT_MOUNTPOINT + '/' + "ZEN_config.bin" };
            ProcessBuilder cmd = new ProcessBuilder( args );
            Process process = cmd.start();
            InputStream in = process.getInputStream();
            byte[] buffer = new byte[1024];
            String strTemp;
            while( (in.read( buffer )) != -1 ) 
            {
                strTemp = new String( buffer ).trim();
                
                int nStart = strTemp.lastIndexOf( "0x05=" );
                if( nStart > 0 )
                {
                    nStart += "0x05=".length();
                }
                
                int nEnd = strTemp.indexOf( "\n", nStart );
                
                if( (nStart > 0) && (nEnd > nStart)  )
                {                   
                    res = strTemp.substring( nStart, nEnd );
                    res = res.trim();       
                }
            }
            in.close();         
        }
        catch( IOException ex ) 
        {
            ex.printStackTrace();
        }
        
        return res;
    }
}
