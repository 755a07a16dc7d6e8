package com.mivorio.dev763603.app852071;

final class Audio422048$16 implements FileChooser.DialogListener {
	final Audio422048 this$0;
	final AudioItem val$item;

	Audio422048$16( Audio422048 audio422048, AudioItem audioitem ) {
		super();
		this$0 = audio422048;
		val$item = audioitem;
	}

	@Override public final void onFileChosen( ChosenFile chosenfile ) {
		// The chosen file is forwarded with the item this listener was created for.
		this$0.showTrackInfo( val$item, chosenfile );
	}

	/**
	 * Only codes -3 and -1 keep the message in lastBadHtml; every other code is ignored.
	 */
	@Override public final void onStatus( String statusMessage, int errorCode ) {
		switch ( errorCode ) {
			case -3:
			case -1:
				this$0.lastBadHtml = statusMessage;
				break;
			default:
				break;
		}
	}
}
