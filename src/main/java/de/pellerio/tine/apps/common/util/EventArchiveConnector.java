/*
 * Wraps the static TEventArchive calls for browsing an event archive (device servers, devices,
 * properties, contexts, events), fetching event headers and archived data, and sending comments,
 * triggers, trigger stops and removals. Archive calls sit inside try blocks, so a runtime failure
 * goes to the ApplicationService given at construction and the method returns null, "" or -1
 * instead of throwing. getEventList is the one method that lets an exception out, its own
 * TooManyEventsException. Data reads need an order: getHeaderInformation first yields an
 * EventHeader, and getArchiveDataFrameNumber, getArchiveData and getArchiveImageData then use its
 * DHS and event number to size the buffer and address the event. A device server written as
 * "/context/server" is split, and its context part is passed as a separate argument next to the
 * archive server context.
 */
package de.pellerio.tine.apps.common.util;

import de.pellerio.tine.apps.common.ApplicationService;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.eventArchive.DHS;
import de.pellerio.tine.eventArchive.TEventArchive;
import de.pellerio.tine.queryUtils.TPropertyQuery;
import de.pellerio.tine.queryUtils.TQuery;
import de.pellerio.tine.structUtils.TStructRegistry;
import de.pellerio.tine.types.IMAGE;

public class EventArchiveConnector {
	
	/**
	 * Receives every reported exception and error message; each failure path dereferences it, so
	 * it must be non-null.
	 */
	private ApplicationService engine;

    /**
     * Raised by getEventList when the range holds more events than the caller asked for; it is a
     * checked Exception, so the RuntimeException catch there does not swallow it.
     */
    public static class TooManyEventsException extends Exception {
		private static final long serialVersionUID = -215002174861037007L;
		public TooManyEventsException( String message ) {
    		super(message);
		}
    };

    
	public EventArchiveConnector(ApplicationService engine) {
		this.engine = engine;
	}

	/**
	 * Returns the device server names of one archive server, or null after reporting the failure.
	 */
	public String[] getDeviceServersList( String archiveServer ) {
		try {
			return TEventArchive.getDeviceServersAsString( archiveServer );	
		}
		catch( RuntimeException e ) {
			engine.reportException( e );
			return null;
		}
	}

	/**
	 * Lists full device server names within an event context; the two zeros are forwarded
	 * unchanged.
	 */
	public String[] getDeviceServersList( String archiveServerContext, String eventContext ) {
		try {
			return
				TEventArchive.getDeviceServersAsFullString( archiveServerContext, eventContext, 0, 0 );
		}
		catch( RuntimeException e ) {
			engine.reportException( e );
			return null;
		}
	}


	/**
	 * Delegates with event -1, which the three-argument form treats as no event and routes to the
	 * archive query that takes no event.
	 */
	public String[] getDeviceList( String archiveServer, String deviceServer ) {
		return getDeviceList( archiveServer, deviceServer, -1 );
	}

	public String[] getDeviceList( String archiveServer, String deviceServer, int event ) {
		try {
			String[] s = null;
			// -1 is the sentinel for the query without an event; any other value, including 0,
			// asks for the devices of that specific event.
			if( event == -1 )
				s = TEventArchive.getDevicesAsString( archiveServer, deviceServer );
			else
				s = TEventArchive.getDevicesAsString( archiveServer, deviceServer, event );

			return s;
		}
		catch( RuntimeException e ) {
			engine.reportException( e );
			return null;
		}
	}

	public String[] getPropertiesList( String archiveServerContext, String trigger, String deviceServer, String device ) {
		return getPropertiesList( archiveServerContext, trigger, deviceServer, device, -1 );
	}

	/**
	 * Same -1 sentinel as getDeviceList: -1 calls the four-argument archive query, and any other
	 * value adds the event number.
	 */
	public String[] getPropertiesList( String archiveServerContext, String trigger, String deviceServer, String device, int event ) {
		try {
			String[] s = null;
			if( event == -1 )
				s = TEventArchive.getPropertiesAsString( archiveServerContext, trigger, deviceServer, device );
			else
				s = TEventArchive.getPropertiesAsString( archiveServerContext, trigger, deviceServer, device, event );

			return s;
		}

		catch( RuntimeException e ) {
			engine.reportException( e );
			return null;
		}
	}

	/**
	 * Lists properties for a whole device server, with no trigger or device given.
	 */
	public String[] getPropertiesList( String archiveServerContext, String deviceServer ) {
		try {
			return
				TEventArchive.getPropertiesAsString( archiveServerContext, deviceServer );
		}
		catch( RuntimeException e ) {
			engine.reportException( e );
			return null;
		}
	}

	/**
	 * Asks for the event count first and throws TooManyEventsException before fetching, so a range
	 * holding more than numberOfEvents entries never downloads a list. start and stop are
	 * truncated to int, e.g. 1700.9 becomes 1700.
	 */
	public int[] getEventList( String archiveServerContext, String archiveContext, double start, double stop, int numberOfEvents ) throws TooManyEventsException {
		try {
            int events = TEventArchive.getNumberOfEvents( archiveServerContext, archiveContext, (int)start, (int)stop );
            if( events > numberOfEvents )
                throw new TooManyEventsException( String.format( "There are more events (%d) than there were requested (%s).", events, numberOfEvents ));

			int[] s =
				TEventArchive.getArchivedEventList( archiveServerContext, archiveContext, (int)start, (int)stop, numberOfEvents );
			// A null list is reported and still returned, so callers must check for null.
			if( s == null )
				engine.reportMessage( String.format( "getArchivedEventList(%s,%s,%d,%d) returned null result", archiveServerContext, archiveContext, (int)start, (int)stop ), true );
			return s;
		}
		catch( RuntimeException e ) {
			engine.reportException( e );
			return null;
		}
	}

	/**
	 * Resolves the target context and server, fetches the DHS header for the event and wraps it in
	 * an EventHeader whose description is the header's channel ID; returns null on a null header
	 * or a runtime failure in the archive call.
	 */
	public EventHeader getHeaderInformation( String eventTrigger, String archiveServerContext, String deviceServer,
			String deviceProperty, String deviceName, int event, double start, double stop ) {
		String ctx = archiveServerContext;
		String srv = deviceServer;
		
		// A server "/CTX/SRV" splits into ["", "CTX", "SRV"]; with more than two parts the context
		// becomes CTX and the server SRV. A name without a leading slash, or "/SRV" (two parts),
		// stays unchanged.
		if( srv.length() > 0 && srv.charAt(0) == '/' ) {
			String[] parts = srv.split("/");
			if( parts.length > 2 ) {
				ctx = parts[1];
				srv = parts[2];
			}
		}
		
		try {
			// Both the original archive server context and the resolved context are passed; the
			// literal 0 is forwarded as is.
			DHS hdr = TEventArchive.getArchiveHeader( eventTrigger, archiveServerContext, ctx, srv, deviceProperty, deviceName, 0, event, (int)start, (int)stop );
			if( hdr == null ) {
				engine.reportMessage( String.format( "getArchiveHeader(%s,%s,%s,%s,%s,%s,0,%d,%d,%d) returned null result",
						eventTrigger, archiveServerContext, ctx, srv, deviceProperty, deviceName, event, (int)start, (int)stop ), true );
				return null;
			}
			else
				return new EventHeader(hdr, event, ctx, srv, deviceName, deviceProperty, hdr.channelID);
		}
		catch( RuntimeException re ) {
			engine.reportException( re );
			return null;
		}
	}

	/**
	 * Returns the archive contexts of an archive server, or null after reporting.
	 */
	public String[] getContextsList( String archiveServerContext ) {
		try {
			return
				TEventArchive.getArchiveContexts( archiveServerContext );
		}
		catch( RuntimeException re ) {
			engine.reportException( re );
			return null;
		}
	}


	/**
	 * Returns the archive completion code: 0 means success, any other value is reported with its
	 * TErrorList text and returned, and -1 means a runtime exception occurred.
	 */
	public int sendHeaderComment( String archiveServerContext, String archiveContext, int eventNumber, String comment ) {
		try {
			int i =
				TEventArchive.sendComment( archiveServerContext, archiveContext, eventNumber, comment );

			if( i != 0 )
				engine.reportMessage( String.format( "sendComment(%s,%s,%d,%s) completed with error: %s",
						archiveServerContext, archiveContext, eventNumber, comment, TErrorList.getErrorString(i) ), true );

			return i;
		}
		catch( RuntimeException re ) {
			engine.reportException( re );
			return -1;
		}
	}

	/**
	 * Sends a trigger that carries only a comment; the return follows the same 0, error code or -1
	 * rule as sendHeaderComment.
	 */
	public int sendTrigger( String archiveServerContext, String archiveContext, String comment ) {
		try {
			int i =
				TEventArchive.sendTrigger( archiveServerContext, archiveContext, comment );
			if( i != 0 )
				engine.reportMessage( String.format( "sendTrigger(%s,%s,%s) completed with error: %s",
						archiveServerContext, archiveContext, comment, TErrorList.getErrorString(i) ), true );

			return i;
		}
		catch( RuntimeException re ) {
			engine.reportException( re );
			return -1;
		}
	}

	/**
	 * Trigger variant that forwards time, level, range and over-range limit unchanged; the return
	 * follows the same rule.
	 */
	public int sendTrigger( String archiveServerContext, String archiveContext, String comment, long triggerTime, int triggerLevel, int rangeStart, int rangeStop, int maxOverRange ) {
		try {
			int i =
				TEventArchive.sendTrigger( archiveServerContext, archiveContext, comment, triggerTime, triggerLevel, rangeStart, rangeStop, maxOverRange );
			if( i != 0 )
				engine.reportMessage( String.format( "sendTrigger(%s,%s,%s,%d,%d,%d,%d,%d) completed with error: %s",
						archiveServerContext, archiveContext, comment, triggerTime, triggerLevel, rangeStart, rangeStop, maxOverRange, TErrorList.getErrorString(i) ), true );

			return i;
		}
		catch( RuntimeException re ) {
			engine.reportException( re );
			return -1;
		}
	}

	/**
	 * Stops triggering for the given context; the return follows the same rule.
	 */
	public int stopTrigger( String archiveServerContext, String archiveContext ) {
		try {
			int i =
				TEventArchive.stopTrigger( archiveServerContext, archiveContext );
			if( i != 0 )
				engine.reportMessage( String.format( "stopTrigger(%s,%s) completed with error: %s",
						archiveServerContext, archiveContext, TErrorList.getErrorString(i) ), true );

			return i;
		}
		catch( RuntimeException re ) {
			engine.reportException( re );
			return -1;
		}
	}

	/**
	 * Reads the ".NSEQ" sub-property of the given property for the header's event as a single int,
	 * e.g. "Trace" becomes "Trace.NSEQ". Returns 0 when no header is given or when the archive
	 * gives a nonzero code, which is not reported, and -1 on a runtime exception.
	 */
	public int getArchiveDataFrameNumber( String eventTrigger, String archiveServerContext,
			String deviceServer,
			String deviceProperty, String deviceName, EventHeader dprep, double start, double stop ) {
		try {
			if( dprep == null )
				return 0;
			DHS hdr = dprep.getDhs();
			if( hdr == null )
				return 0;
			// One-element buffer; after a successful call the frame number is read back from
			// data[0].
			int alen = 1;
			int data[] = new int[alen];
			TDataType d  = new TDataType(data);
			deviceProperty = deviceProperty+".NSEQ";
			String ctx = archiveServerContext;
			String srv = deviceServer;
			
			if( srv.length() > 0 && srv.charAt(0) == '/' ) {
				String[] parts = srv.split("/");
				if( parts.length > 2 ) {
					ctx = parts[1];
					srv = parts[2];
				}
			}
			int i = TEventArchive.getArchiveData( eventTrigger, archiveServerContext, ctx, srv,
					deviceProperty, deviceName, 0, dprep.getEvent(), (int)start, (int)stop, d);
			if( i != 0 )
				return 0;
			else {
				return data[0];
			}
		}
		catch( RuntimeException re ) {
			engine.reportException( re );
			return -1;
		}
	}

	/**
	 * Allocates a buffer whose element type follows the header's format code and whose length
	 * follows the header, then fills it from the archive for the header's event. Returns null when
	 * there is no header, no usable length or no property info for code 7, and also on a nonzero
	 * completion code (reported) or a runtime exception.
	 */
	public TDataType getArchiveData( String eventTrigger, String archiveServerContext,
			String deviceServer,
			String deviceProperty, String deviceName, EventHeader dprep, double start, double stop ) {
		try {
			if( dprep == null )
				return null;
			DHS hdr = dprep.getDhs();
			if( hdr == null )
				return null;
			// Only the low byte of the format code picks the buffer, e.g. a datatype of 311 gives
			// 311 % 256 = 55 and so an IMAGE buffer.
			short dt = (short) (hdr.datatype % 256);
			// datalength wins when positive; otherwise arraysize is used, and if both are zero or
			// negative no request is made.
			int alen = hdr.datalength;
			if( alen <= 0 ) {
				alen = hdr.arraysize;
			}
			if( alen <= 0 )
				return null;
			TDataType d;
			// the buffer type depends on the archived data format code
			if( dt == 55 ) {
				IMAGE data = new IMAGE(alen);
				d = new TDataType(data);
			}
			else if( dt == 0 || dt == 5 ) {
				double data[] = new double[alen];
				d = new TDataType(data);
			}
			else if( dt == 7 ) {
				// For code 7 the buffer size comes from the property's registration rather than
				// the header; the property query uses the server name after its last '/', e.g.
				// "/CTX/SRV" gives "SRV".
				String server = deviceServer;
				if( deviceServer.lastIndexOf( '/' ) > 0 )
					server = deviceServer.substring( deviceServer.lastIndexOf( '/' )+1 );

				TPropertyQuery[] tpq =
					TQuery.getPropertyInformation( archiveServerContext, server, deviceName, deviceProperty );
				if( tpq == null || tpq.length == 0 )
					return null;

				// An empty tag means no structure; otherwise the structure layout is acquired and
				// registered before its size is looked up.
				if( ! tpq[0].prpTag.isEmpty() )
					TQuery.AcquireAndRegisterStructInfo( archiveServerContext, server, tpq[0].prpTag );

				// A size of -1 leads to a plain byte buffer of prpSize bytes; otherwise the buffer
				// holds prpSize structures with the tag attached, e.g. 24 bytes times 10 gives 240
				// bytes.
				int ssiz = TStructRegistry.getSizeInBytes( tpq[0].prpTag );

				if( ssiz != -1 ) {
					ssiz = ssiz * tpq[0].prpSize;
					byte[] sdata = new byte[ssiz];
					d = new TDataType( sdata, tpq[0].prpTag );
				}
				else {
					ssiz = tpq[0].prpSize;
					byte[] sdata = new byte[ssiz];
					d = new TDataType( sdata );
				}

			}
			else if( dt == 57 || dt == 8 || dt == 9 || dt == 13 || dt == 36 ) {
				d = new TDataType(alen,dt);
			}
			else if( dt == 11 || dt == 2 || dt == 3 || dt == 1 || dt == 33 || dt == 6 ) {
				int data[] = new int[alen];
				d = new TDataType(data);
			}
			else {
				d = new TDataType(alen,dt);
			}
			
			// Same "/CTX/SRV" split as getHeaderInformation; the property query above used only
			// the last path segment instead.
			String ctx = archiveServerContext;
			String srv = deviceServer;

			if( srv.length() > 0 && srv.charAt(0) == '/' ) {
				String[] parts = srv.split("/");
				if( parts.length > 2 ) {
					ctx = parts[1];
					srv = parts[2];
				}
			}
			
			int i = TEventArchive.getArchiveData( eventTrigger, archiveServerContext, ctx,
					srv,
					deviceProperty, deviceName, 0, dprep.getEvent(), (int)start, (int)stop, d);
			// Only completion code 0 returns the buffer; any other code is reported with its error
			// text and gives null.
			if( i == 0 )
				return d;
			else {
				engine.reportMessage( String.format( "getArchiveData(%s,%s,%s,%s,%s,%s,0,%d,%d,%d,data) completed with error: %s",
						eventTrigger, archiveServerContext, ctx, srv, deviceProperty, deviceName, dprep.getEvent(), (int)start, (int)stop,
						TErrorList.getErrorString(i) ), true );
				return null;
			}
		}
		catch( RuntimeException re ) {
			engine.reportException( re );
			return null;
		}
	}

	/**
	 * Image-only variant of getArchiveData: returns null unless the format code reduces to 55, and
	 * returns the filled IMAGE itself rather than its TDataType wrapper.
	 */
	public IMAGE getArchiveImageData( String eventTrigger, String archiveServerContext,
			String deviceServer, String deviceProperty, String deviceName, EventHeader dprep, double start, double stop ) {
		try {
			if( dprep == null )
				return null;
			DHS hdr = dprep.getDhs();
			if( hdr == null )
				return null;
			short dt = (short) (hdr.datatype % 256);
			if( dt != 55 ) 
				return null;
			int alen = hdr.datalength;
			if( alen <= 0 )
				alen = hdr.arraysize;

			IMAGE data = new IMAGE(alen);
			TDataType d  = new TDataType(data);
			String ctx = archiveServerContext;
			String srv = deviceServer;

			if( srv.length() > 0 && srv.charAt(0) == '/' ) {
				String[] parts = srv.split("/");
				if( parts.length > 2 ) {
					ctx = parts[1];
					srv = parts[2];
				}
			}
			
			int i = TEventArchive.getArchiveData( eventTrigger, archiveServerContext, ctx,
					srv,
					deviceProperty, deviceName, 0, dprep.getEvent(), (int)start, (int)stop, d);
			// Returns the IMAGE object that was wrapped, relying on the archive call to fill it
			// through the wrapper.
			if( i == 0 )
				return data;
			else {
				engine.reportMessage( String.format( "getArchiveData(%s,%s,%s,%s,%s,%s,0,%d,%d,%d,data) completed with error: %s",
						eventTrigger, archiveServerContext, ctx, srv, deviceProperty, deviceName, dprep.getEvent(), (int)start, (int)stop,
						TErrorList.getErrorString(i) ), true );
				return null;
			}
		}
		catch( RuntimeException re ) {
			engine.reportException( re );
			return null;
		}
	}


	/**
	 * A null comment from the archive is reported and returned as null, while a runtime exception
	 * yields "", so callers can get either value when there is no comment.
	 */
	public String getArchiveComment( String archiveEventServer, String archiveContext, int eventNumber ) {
		try {
			String s = TEventArchive.getArchiveComment( archiveEventServer, archiveContext, eventNumber );
			if( s == null )
				engine.reportMessage( String.format( "getArchiveComment(%s,%s,%d) return null result", archiveEventServer, archiveContext, eventNumber ), true );
			return s;
		}
		catch( RuntimeException re ) {
			engine.reportException( re );
			return "";
		}
	}

	/**
	 * Removes one archived event. It catches any Exception, not only runtime ones, and returns 0
	 * on success, the archive error code otherwise, or -1 on an exception.
	 */
	public int removeEvent( String context, String eventContext, int event ) {
		try {
			int cc =
				TEventArchive.removeArchiveData( context, eventContext, event );
			if( cc != 0 )
				engine.reportMessage( String.format( "removeArchivedData(%s,%s,%d) completed with error: %s",
						context, eventContext, event, TErrorList.getErrorString( cc ) ), true );

			return cc;
		}
		catch( Exception e ) {
			engine.reportException( e );
			return -1;
		}

	}

}
