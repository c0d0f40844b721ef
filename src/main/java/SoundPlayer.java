/*
 * Plays one in-memory audio clip through the MMAPI Player, with its format picked by index from a
 * fixed list of MIME subtypes. play builds a Player from the stored bytes when none exists, or
 * prefetches the existing one, then applies the cached volume and starts it. A failed start closes
 * the player through stop, waits two seconds and tries again with a fresh one, for at most three
 * attempts. setVolume is cached and only pushed to a live player, while play reapplies it each
 * time.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.MIDIControl;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer extends Component implements PlayerListener {

	/**
	 * formatIndex selects one of these six entries, which is appended to "audio/" to form the
	 * content type.
	 */
	private static final String[] MIME_SUBTYPES  = new String[] { "midi", "x-wav", "amr", "x-ogg", "mpeg", "aac" };

	private Player player;
	/**
	 * Only set when the realized player exposes a MIDI control; setChannelVolume does nothing
	 * without it.
	 */
	private MIDIControl midiControl;

	private byte[] mediaData;

	private int volume, loopCount, formatIndex;

	public SoundPlayer ( int format, byte data[] )
	{
		this.formatIndex = format;
		mediaData = data;

		// The new instance is handed to Component.register as soon as it is built.
		Component.register( this );
	}

	public final void setLoopCount ( int loop )
	{
		loopCount = loop;
	}
	public final void setVolume ( int v )
	{
		// Unchanged values are skipped; without a player the value waits until play applies it.
		if ( volume != v ){
			volume = v;
			if ( player!= null )
				applyVolume();
		}
	}
	public final void setChannelVolume ( int channel, int v )
	{
		if(midiControl!=null)
			midiControl.setChannelVolume( channel, v );
	}
	private void applyVolume ()
	{
		VolumeControl volumeControl = (VolumeControl)((Controllable)player).getControl("VolumeControl");
		
		if ( volumeControl != null )
			volumeControl.setLevel(volume);
	}

	public final void play ()
    {
        Resources.sleep(150);
        
        boolean failed = false;
        
        for( int attempts = 0; ; ){
            
            if ( player != null ){
                try {
                    // A player that fails to prefetch is closed and dropped, so the null check
                    // below ends play without sounding.
                    player.prefetch();
                    applyVolume();
                } catch ( Exception e ) {
                    try { player.close(); } catch ( Exception _e ) {}
                    player = null;
                }
            } else {
                InputStream is =
                    mediaData != null
                    ? new ByteArrayInputStream( mediaData, 0, mediaData.length )
						: null; // no data to play: createPlayer fails below and nothing plays
                    
                try {
                    
                    player = Manager.createPlayer( is, ("audio/" + MIME_SUBTYPES[ formatIndex ]));
                    
                    // Each setup step swallows its own failure, so a player that cannot realize or
                    // loop is still kept and tried.
                    try { player.realize(); } catch ( Exception e ) {}
                    
                    try { midiControl = (MIDIControl)((Controllable)player).getControl( "javax.microedition.media.control.MIDIControl"); } catch ( Exception e ){};
                    
                    try { player.prefetch(); } catch ( Exception e ) {}
                    
                    try { player.setLoopCount( loopCount ); } catch ( Exception e ) {}
                    
                    applyVolume();
                    
                } catch( Exception e ) {
                    
                    if ( player != null ){
                        try { player.close(); } catch ( Exception _e ) {}
                        player = null;
                    }						
                
                } finally {
                    try { is.close(); } catch ( Exception _e ) {}
                }
            }
            
            // Reached when creation failed, leaving nothing to start.
            if ( player == null )
                return;
            
            failed = false;
            
            try {
                player.start();
                
            } catch ( Exception e ) {
                failed = true;
            }

            if ( failed ){
                // stop nulls the player, so the next pass builds a new one from mediaData.
                ++attempts;
                stop(); // close broken player
                
                Resources.sleep( 2000 );
            }
            
            // Exits on the first successful start or after the third failure.
            if ( !failed || attempts >= 3 )
                break;
        }
        
        if ( failed )
            return;
        
        Resources.sleep( 150 );
    }

	public final void stop ()
	{
		if ( player == null )
			return;

		try { player.stop(); } catch ( Exception e ) {}
		try { player.deallocate(); } catch ( Exception e ) {}
		try { player.close(); } catch ( Exception e ) {}

		// Clearing the field lets the next play create a fresh player.
		player = null;
		
		Resources.sleep( 150 );
	}

	/**
	 * Player events are ignored.
	 */
	public final void playerUpdate ( Player player, String event, Object data ) {}

}
