/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.norridor.kumpulanlagureligiramadhan;

import android.widget.Toast;

    final class Audio305922$19 implements Runnable {
        final Audio305922 audio;
        Audio305922$19(Audio305922 audio2) {
        			audio = audio2;
        		}

			@Override
			public final void run() {
	    			audio.removeDialog(3);
		        	Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();	        		
	    		}
	    	}
