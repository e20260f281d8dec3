/*
 * Shows a Swing table of device-property addresses with their latest read values, fed by the
 * engine's current selection, and reads them through TLink either once or by polling. A change to
 * the selected context, server, device, property, size or format in the engine fills the selected
 * table row, and the last row is always a blank slot where a new entry is appended. Selecting a
 * row pushes its settings back into the engine, and the shared suppress flag keeps these two paths
 * from triggering each other. Open links live in activeLinks, keyed by TableItem equality, so
 * start, read and stop always close the old links before creating new ones. The table contents can
 * be saved to CSV and loaded back, with fields matched to columns by header name.
 */
package de.pellerio.tine.instantclient;

import static de.pellerio.tine.apps.common.util.Utilities.gbc;
import static de.pellerio.tine.instantclient.Utilities.executeOnSwing;

import de.pellerio.tine.apps.common.function.SimpleFileFilter;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.client.TLinkCallback;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.definitions.TFormat;
import de.pellerio.tine.exceptions.UnresolvedAddressException;
import de.pellerio.tine.instantclient.PostFixPanel.PostFix;
import de.pellerio.tine.queryUtils.TPropertyQuery;
import de.pellerio.tine.queryUtils.TQuery;
import de.pellerio.tine.structUtils.TStructRegistry;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The Class ICTable contains the table to display several values.
 */
public class ICTable extends JPanel
{
	private static final long serialVersionUID = 4993071271766313029L;
	
	/** The table. */
	private JTable table;
	
	/** The model. */
	private TableModel model;
	
	/** The engine. */
	private Engine engine;
	
	/** The clear button. */
	private JButton clearButton;
	
	/** The save button. */
	private JButton saveButton;
	
	/** The load button. */
	private JButton loadButton;

	/**
	 * The Class TableItem contains the values belonging to a table entry.
	 */
	private class TableItem
		{
		
		/** The context. */
		private final String context;
		
		/** The server. */
		private final String server;
		
		/** The device. */
		private final String device;
		
		/** The property. */
		private final String property;
		
		/** The tpq. */
		private final TPropertyQuery tpq;
		
		/** The address. */
		final private String address;
		
		/** The data size. */
		private int size;
		
		/** The read format. */
		private String readFormat;
		
		/** The value. */
		private String value;	
		
		/** The input format. */
		private String inputFormat;
		
		/** The input text. */
		private String inputText;
		
		/** The post fix. */
		private PostFix postFix;
		
		/** The timestamp of the last value. */
		private long timestamp = 0;

		/**
		 * Server-side system stamp of the last value; zero means no value has been received yet.
		 */
		private int systemstamp = 0;

		/**
		 * Time between the last two value timestamps; column 3 divides it by 1000 and shows it as
		 * seconds.
		 */
		private long dt;

		/**
		 * Difference between the last two system stamps, shown in column 3 as cycles.
		 */
		private int ds;
	
		/**
		 * instantiate TableItem class.
		 *
		 * @param context the context
		 * @param server the server
		 * @param device the device
		 * @param property the property
		 * @param tpq the tpq
		 */
		TableItem( final String context, final String server, final String device, 
				final String property, final TPropertyQuery tpq )
			{
			this.context = context;
			this.server = server;
			this.device = device;
			this.property = property;
			this.tpq = tpq;
			// Joins the four parts with '/', e.g. "ctx/srv/dev/prop"; a null part becomes "null".
			// Both the table and the equality check use this string.
			address = context + "/" + server + "/" + device + "/" + property; 
			}
			
		/**
		 * Sets the value for this item, and cause a repaint of the table asynchronously.
		 *
		 * @param value the new value
		 */
		void setValue(String value, long newTimestamp, int newSystemStamp)
			{
			// All stamp and value changes happen inside the lambda given to executeOnSwing,
			// together with the table refresh, so the model is never repainted halfway through an
			// update.
			executeOnSwing(() ->
				{
				// A zero previous stamp means no earlier sample, so dt keeps its old value. Error
				// paths pass 0, 0, which resets the stamps so the next good value does not produce
				// a bogus delta. Example: stamps 1000 then 1500 give dt = 500, shown as "0.500 s".
				if (timestamp != 0)
					{
					dt = newTimestamp - timestamp;
					}
				if (systemstamp != 0)
					{
					ds = newSystemStamp - systemstamp;
					}
				timestamp = newTimestamp;
				systemstamp = newSystemStamp;
				// fireTableDataChanged clears the JTable selection, so the selected row is saved
				// first and restored afterwards. Otherwise a polling update would deselect the row
				// the user is working on.
				int row = table.getSelectedRow();
				this.value = value;
				if (model != null)
					{
					model.fireTableDataChanged();
					}
				table.getSelectionModel().setSelectionInterval(row, row);
				});
			}
		
			/**
			 * Items are keys of activeLinks, so every hashed field (format, size, input, post fix)
			 * must be set before the item is first put there. Value and stamps are left out so
			 * that updates do not change the key.
			 */
			@Override
			public int hashCode()
				{
				if (tpq == null)
					{
					return Objects.hash(address, readFormat, size, inputFormat, inputText, postFix);
					}
				else
					{
					return Objects.hash(address, readFormat, size, inputFormat, inputText, postFix, tpq.prpDescription, tpq.prpUnits);
					}
				}
			
			@Override
			public boolean equals(Object obj)
				{
				if (this == obj)
					{
					return true;
					}
				if (obj == null)
					{
					return false;
					}
				if (getClass() != obj.getClass())
					{
					return false;
					}
				TableItem other = (TableItem) obj;
				// The tpq part matches when both are null, or when both are present with equal
				// units and description; it fails if only one is null.
				boolean ok = tpq == null && other.tpq == null;
				if (!ok)
					{
					if (!(tpq == null && other.tpq != null || tpq != null && other.tpq == null)) { 
						ok = Objects.equals(tpq.prpUnits, other.tpq.prpUnits) 
						   && Objects.equals(tpq.prpDescription, other.tpq.prpDescription);
					}
					}
				// The remaining fields describe what is read and written. Value and stamps are not
				// compared, so choosing the same settings again matches the existing row.
				if (ok)
					{
					ok = Objects.equals(address, other.address) 
					   && Objects.equals(readFormat, other.readFormat) 
					   && Objects.equals(size, other.size) 
					   && Objects.equals(inputFormat, other.inputFormat) 
					   && Objects.equals(inputText, other.inputText) 
					   && Objects.equals(postFix, other.postFix);
					}
				return ok;
				}
			
		} // class TableItem

		/**
		 * The Class TableModel. This is the Swing model behind our items table.
		 */
		private static class TableModel extends AbstractTableModel
			{
			private static final long serialVersionUID = 357996899582027994L;
			/**
			 * Column titles, indexed by the column numbers used in getValueAt.
			 */
			private static String NAMES[] = new String[] {"Address", "Description", "Units", "\u0394t", "Value"};
			/**
			 * ICTable also changes this list directly (clear, load, delete key); each direct
			 * change is followed by a fireTableDataChanged call.
			 */
			private List<TableItem> items = new ArrayList<TableItem>();
			/**
			 * Three decimals for the seconds shown in column 3.
			 */
			private DecimalFormat numberFormat = new DecimalFormat("0.000");

			@Override
			public Class<?> getColumnClass(int columnIndex)
				{
				return String.class;
				}
			
			@Override
			public String getColumnName(int column)
				{
				return NAMES[column];
				}

			/**
			 * Sets the item.
			 *
			 * @param item the item
			 * @param index the index
			 */
			void setItem( TableItem item, int index )
				{
				// An index equal to the list size appends, which is how the trailing blank row
				// turns into a real entry. Any smaller index replaces that row, and a larger one
				// makes ArrayList.set throw.
				if ( items.size() == index )
					{
					items.add( item );
					}
				else
					{
					items.set( index, item );
					}
				fireTableDataChanged();
				}
			
			/**
			 * Removes the item.
			 *
			 * @param index the index
			 */
			void removeItem( int index )
				{
				// Out-of-range indices, including the blank row, are ignored without firing an
				// event.
				if ( items.size() > index && index >= 0 )
					{
					items.remove( index );
					fireTableDataChanged();
					}
				}
			
			@Override
			public int getRowCount()
				{
				// One extra row beyond the items gives the blank insertion row.
				return items.size() + 1;
				}
	
			@Override
			public int getColumnCount()
				{
				return 5;
				}
	
			@Override
			public Object getValueAt( int rowIndex, int columnIndex )
				{
				// The blank row shows an empty string in every column.
				if ( rowIndex == items.size() )
					{
					return "";
					}
				final TableItem item = items.get( rowIndex );
				if (0 == columnIndex)
					return item.address; 
				if (1 == columnIndex)
					return item.tpq == null ? null : item.tpq.prpDescription; 
				if (2 == columnIndex)
					return item.tpq == null ? null : item.tpq.prpUnits;
				// Example: dt = 1500 and ds = 3 give "1.500 s,   3 cycles".
				if (3 == columnIndex)
					return numberFormat.format(item.dt / 1000.0) + " s, " + String.format("%3d", item.ds) + " cycles";
				if (4 == columnIndex)
					return item.value;
				return null;
				}
			}

		/** The active links. */
		private Map<TableItem, TLink> activeLinks = new HashMap<TableItem, TLink>();
		
		/** The suppress. */
		private boolean suppress = false;
		
		/** The chooser. */
		private JFileChooser chooser;
		
		/**
		 * Instantiates a new icTable.
		 *
		 * @param mengine the engine
		 */
		public ICTable( final Engine mengine )
			{
			this.engine = mengine;
			setLayout( new BorderLayout() );
			model = new TableModel();
			table = new JTable( model );
			table.getTableHeader().setReorderingAllowed( false );
			table.setColumnSelectionAllowed( false );
			// The dispatcher is global, so it acts only when this panel's window is active. It
			// returns true to consume Delete only after a real item row (not the blank one) has
			// been removed.
			KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher( e ->
				{
				if (KeyEvent.VK_DELETE == e.getKeyCode())
					{
					if (SwingUtilities.getWindowAncestor( ICTable.this ).isActive())
						{
						int row = table.convertRowIndexToModel( table.getSelectedRow() );
						if (row > -1 && row < model.items.size())
							{
							model.removeItem( row );
							return true;
							}
						}
					}
				return false;
				} );
			// Pushes the selected row's settings into the engine on the executor. suppress stays
			// set during that call so the engine's resulting property events do not call addItem
			// and overwrite the row.
			table.getSelectionModel().addListSelectionListener( e ->
				{
				if ( !e.getValueIsAdjusting() )
					{
					// No push while the engine is busy or while this class is changing the
					// selection itself.
					if ( engine.isBusy() || suppress )
						{
						return;
						}
					int row = table.getSelectedRow();
					if ( model.items.size() > row && row > -1 )
						{
						final TableItem item = model.items.get( row );
						engine.getExecutor().execute( () ->
							{
							suppress = true;
							try
								{
								engine.setSelectedItem( 
										item.context,
										item.server,
										item.device,
										item.property,
										item.size,
										item.readFormat,
										item.inputFormat, 
										item.inputText,
										item.postFix );
								}
							finally
								{
								suppress = false;
								}
							} );
						}
					}
				} );
			table.setDefaultRenderer( String.class, new DefaultTableCellRenderer()
				{
				private static final long serialVersionUID = 412413846121483022L;

				@Override
				public Component getTableCellRendererComponent( JTable table, Object value, 
						                                        boolean isSelected, 
						                                        boolean hasFocus,
                                                                int row, 
						                                        int column )
					{
					JLabel l = (JLabel)super.getTableCellRendererComponent( table, value, 
							                                                isSelected, 
							                                                hasFocus, 
							                                                row, 
							                                                column );
					String v = (String) value;
					if ( v != null )
						{
						// Long addresses are cut from the left so the property end stays visible.
						// The loop drops leading characters until "..." plus the rest fits or only
						// two characters remain, and the shown text drops one more.
						if ( column == 0 )
							{
							FontMetrics fm = l.getFontMetrics( l.getFont() );
							int colWidth = table.getColumnModel().getColumn( 0 ).getWidth();
							int w = fm.stringWidth( v + " " );
							if ( w > colWidth ) 
								{
								String val = v;
								while ( w > colWidth && val.length() > 2 )
									{
									val = val.substring( 1 );
									w = fm.stringWidth( "..." + val );
									}
								// if after hacking down the string it is too short keep the original
								if ( val.isEmpty() )
									{
									// unchanged
									}
								else
									{
									l.setText( "..." + val.substring( 1 ) );
									}
								}
							}
						else if ( column == 4 )
							{
							// Multi-line values are shown as HTML lines. Lines past the 21st are
							// not shown, each line is cut to 100 characters plus "...", and a bold
							// notice is added once there are more than 20 lines.
							StringBuilder sb = new StringBuilder( v.length() + 50 );
							sb.append( "<HTML>" );
							String[] values = v.split( "\n" );
							for ( int i = 0; i < values.length && i < 21; i++ )
								{
								if ( values[i].length() > 100 )
									{
									sb.append( values[i].substring( 0, 100 ) ).append( "..." );
									}
								else
									{
									sb.append( values[i] );
									}
								sb.append( "<br/>" );
								}
							if ( values.length > 20 )
								{
								sb.append( "<b>The rest is silence ... (textbox drawmode can do the magic)</b>" );
								}
							sb.append( "</HTML>" );
							v = sb.toString();
							}
						}
					// The tooltip gets the full address for column 0 and the HTML form for column
					// 4.
					if ( v != null && !v.isEmpty() )
						{
						l.setToolTipText( v );
						}
					else
						{
						l.setToolTipText( null );
						}
					return l;
					}

				} );
			add( new JScrollPane( table ), BorderLayout.CENTER );
			engine.addPropertyChangeListener( e ->
				{
				// Events are ignored while the panel is hidden or while suppress is set, so only
				// user-driven selection changes in the engine reach addItem.
				if ( isShowing() )
					{
					if ( suppress )
						{
						return;
						}
					String propertyName = e.getPropertyName();
					if ( "selectedContext".equals( propertyName ) || 
							"selectedServer".equals( propertyName ) || 
							"selectedDevice".equals( propertyName ) || 
							"selectedProperty".equals( propertyName ) ||
							"propertyQuery".equals( propertyName ) || 
							"dataSize".equals( propertyName ) || 					
							"selectedDataType".equals( propertyName ) )
						{
						addItem();
						}
					}
				} );
			
			clearButton = new JButton( "Clear Table" );
			clearButton.addActionListener( e -> clear() );
			
			saveButton = new JButton( "Save" );			
			saveButton.setToolTipText( "Save the contents of the table to a file" );
			saveButton.addActionListener( e -> save() );

			loadButton = new JButton( "Load" );			
			loadButton.setToolTipText( "Load the table contents from a file" );
			loadButton.addActionListener( e -> load() );
			
			JPanel p = new JPanel( new GridBagLayout() );
			p.add( loadButton, gbc( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 5, 2, 0, 0 ) );
			p.add( saveButton, gbc( 1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 5, 2, 0, 0 ) );
			p.add( clearButton, gbc( 2, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, 5, 2, 0, 0 ) );
			add( p, BorderLayout.SOUTH );
			
			//set initial column size
			table.getColumnModel().getColumn( 0 ).setPreferredWidth( 170 );
			table.getColumnModel().getColumn( 1 ).setPreferredWidth( 100 );
			table.getColumnModel().getColumn( 2 ).setPreferredWidth( 60 );			
			table.getColumnModel().getColumn( 3 ).setPreferredWidth( 60 );
			table.getColumnModel().getColumn( 4 ).setPreferredWidth( 100 );			
			}

		/**
		 * Gets the file chooser.
		 *
		 * @return the file chooser
		 */
		private JFileChooser getFileChooser()
			{
			// A single chooser, created lazily, serves both save and load so that they share one
			// filter and one current directory.
			if ( chooser == null )
				{
				chooser = new JFileChooser();
				chooser.setFileFilter( new SimpleFileFilter( 
						"Comma separated value (*.csv)", 
						( f ) -> f.isDirectory() || f.getAbsolutePath().toLowerCase().endsWith( ".csv" ) ) );
				}
			return chooser;
			}
		
		/**
		 * Save.
		 */
		private void save()
			{
			// A chosen name without ".csv" gets it appended, e.g. "table" becomes "table.csv".
			if ( getFileChooser().showSaveDialog( this ) == JFileChooser.APPROVE_OPTION )
				{
				File file = getFileChooser().getSelectedFile();
				if ( !file.getAbsolutePath().toLowerCase().endsWith( ".csv" ) )
					{
					file = new File( file.getAbsolutePath() + ".csv" );
					}
				final File destination = file;
				// The items are copied while on the event thread, so the background writer does
				// not iterate the live list while the table changes it.
				final TableItem[] tis = model.items.toArray( new TableItem[model.items.size()]  );
				engine.getExecutor().execute( () ->
					{
					try ( PrintWriter pw = new PrintWriter( new FileWriter( destination ) ) )
						{
						// Column names must match the case labels in load, which maps fields by
						// header name rather than by position.
						pw.println( "CONTEXT,SERVER,DEVICE,PROPERTY,SIZE,FORMAT,DESCRIPTION,UNITS,INPUTFORMAT,INPUTTEXT,POSTFIX,VALUE"  );
						for ( TableItem ti: tis )
							{
							StringBuilder sb = new StringBuilder( 300 );
							sb.append( ti.context ).append( ',' ).append( ti.server ).append( ',' );
							// Fields that may contain commas are put in double quotes; load treats
							// quoted text as one field up to the next quote.
							if ( ti.device.indexOf( ',' ) > -1 )
								{
								sb.append( '"' ).append( ti.device ).append( '"' );
								}
							else
								{
								sb.append( ti.device );
								}
							sb.append( ',' ).append( ti.property ).append( ',' ).append( ti.size ).append( ',' ).append( ti.readFormat ).append( ',' );
							if ( ti.tpq != null )
								{
								if ( ti.tpq.prpDescription.indexOf( ',' ) > -1 )
									{
									sb.append( '"' ).append( ti.tpq.prpDescription ).append( '"' );
									}
								else
									{
									sb.append( ti.tpq.prpDescription );
									}
								sb.append( ',' );
								if ( ti.tpq.prpUnits.indexOf( ',' ) > -1 )
									{
									sb.append( '"' ).append( ti.tpq.prpUnits ).append( '"' );
									}
								else
									{
									sb.append( ti.tpq.prpUnits );
									}
								sb.append( ',' );
								}
							else
								{
								// Without tpq the description and units fields stay empty.
								sb.append( ',' ).append( ',' );
								}
							if ( ti.inputFormat != null )
								{
								sb.append( ti.inputFormat );
								}
							sb.append( ',' );
							if ( ti.inputText != null )
								{
								// Newlines in the input text become the three-character marker
								// written here, so each record stays on one line; load turns the
								// marker back into newlines.
								String text = ti.inputText.replace( "\n", "/|\\" );
								sb.append( '\"' ).append( text ).append( '\"' );
								}
							sb.append( ',' );
							if ( ti.postFix != null )
								{
								sb.append( ti.postFix );
								}
							sb.append( ',' );
							// Values containing a newline are written as an empty field.
							if ( ti.value != null )
								{
								if ( ti.value.indexOf( '\n' ) < 0 )
									{
									if ( ti.value.indexOf( ',' ) > -1 )
										{
										sb.append( '\"' ).append( ti.value ).append( '\"' );
										}
									else
										{
										sb.append( ti.value );
										}
									}
								}
							pw.println( sb.toString() );
							}
						}
					catch ( IOException e )
						{
						// Write failures go to the engine's exception reporting; the file may then
						// be partly written.
						engine.reportException(e);
						}
					} );
				}
			}

		/**
		 * Load.
		 */
		private void load()
			{
			if ( getFileChooser().showOpenDialog( this ) == JFileChooser.APPROVE_OPTION )
				{
				File file = getFileChooser().getSelectedFile();
				if ( file.isDirectory() || !file.exists() )
					{
					return;
					}
				engine.getExecutor().execute( () ->
					{
					try ( BufferedReader br = new BufferedReader( new FileReader( file ) ) )
						{
						String line = br.readLine();
						if ( line == null )
							{
							return;
							}
						// The header line sets which name each field position maps to, e.g.
						// position 4 maps to "SIZE" in files written by save.
						String[] header = line.split( "\\," );
						Map<Integer, String> mapping = new HashMap<>();
						for ( int i = 0; i < header.length; i++ )
							{
							mapping.put( i, header[i] );
							}
						List<TableItem> items = new ArrayList<>();
						while ( br.ready() )
							{
							line = br.readLine();
							if ( line == null ) continue;
							line = line.trim();
							if ( line.isEmpty() ) continue;
							String context = null;
							String server = null;
							String device = null;
							String property = null;
							String description = null;
							String units = null;
							String format = null;
							// The size defaults to 1 when the file has no SIZE column.
							String size = "1";
							String value = null;
							String inputFormat = null;
							String inputText = null;
							String postFix = null;
							int index = -1;
							while ( line.length() > 0 )
								{
								index++;
								String val;
								// A quoted field runs to the next quote, and the cut at idx + 2
								// also skips the comma after it. Example: "\"a,b\",prop" gives
								// "a,b" and then "prop".
								if ( line.charAt( 0 ) == '\"' )
									{
									int idx = line.indexOf( '\"', 1 );
									val = line.substring( 1, idx );
									if ( line.length() > idx + 1 )
										{
										line = line.substring( idx + 2 );
										}
									else
										{
										line = "";
										}
									}
								else
									{
									// An unquoted field runs to the next comma; the last field
									// takes the rest of the line.
									int idx = line.indexOf( ',', 0 );
									if ( idx > -1 )
										{
										val = line.substring( 0, idx );
										if ( line.length() > idx )
											{
											line = line.substring( idx + 1 );
											}
										else
											{
											line = "";
											}
										}
									else
										{
										val = line;
										line = "";
										}
									}
								String h = mapping.get( index );
								val = val.trim();
								// Empty fields become null, so a missing description or input
								// format reads the same as an absent column.
								if ( val.isEmpty() )
									{
									val = null;
									}
								switch ( h )
									{
									case "CONTEXT":
										{
										context = val;
										break;
										}
									case "SERVER":
										{
										server = val;
										break;
										}
									case "DEVICE":
										{
										device = val;
										break;
										}
									case "PROPERTY":
										{
										property = val;
										break;
										}
									case "DESCRIPTION":
										{
										description = val;
										break;
										}
									case "UNITS":
										{
										units = val;
										break;
										}
									case "SIZE":
										{
										size = val;
										break;
										}									
									case "FORMAT":
										{
										format = val;
										break;
										}										
									case "INPUTFORMAT":
										{
										inputFormat = val;
										break;
										}
									case "INPUTTEXT":
										{
										inputText = (val != null) ? val.replace("/|\\", "\n") : null;
										break;
										}											
									case "POSTFIX":
										{
										postFix = val;
										break;
										}											
									case "VALUE":
										{
										value = val;
										break;
										}										
									// Columns with names not listed here are ignored.
									default:
									}
								}
							TPropertyQuery tpq = null;
							// Only a complete address is looked up: first the live property
							// information, then the stock information if the first call returns
							// null.
							if ( context != null && server != null && device != null && property != null )
								{
								TPropertyQuery[] query = TQuery.getPropertyInformation( context, server, device, property );
								if (query == null) {
									query = TQuery.getStockPropertyInformation( context, server, device, property );
								}
								if ( query != null && query.length > 0 )
									{
									tpq = query[0];
									}
								}
							// With no lookup result, a local TPropertyQuery holds the file's
							// description and units so the Description and Units columns still
							// show them.
							if ( tpq == null )
								{
								tpq = new TPropertyQuery();
								tpq.prpDescription = description == null ? "" : description;
								tpq.prpUnits = units == null ? "" : units;
								}
							TableItem ti = new TableItem( context, server, device, property, tpq );
							// SIZE must be an integer text, since Integer.parseInt throws
							// NumberFormatException otherwise. POSTFIX must match a PostFix
							// constant name for valueOf.
							ti.size = Integer.parseInt( size );
							ti.readFormat = format;
							ti.value = value;
							ti.inputFormat = inputFormat;
							ti.inputText = inputText;
							ti.postFix = postFix == null ? null : PostFix.valueOf( postFix );
							items.add( ti );
							}
						// The whole table is replaced on the event thread. No links are started,
						// so loaded rows show the saved values until the next read or start.
						SwingUtilities.invokeLater( () ->
							{
							model.items.clear();
							model.items.addAll( items );
							model.fireTableDataChanged();
							} );
						}
					catch ( IOException e )
						{
						engine.reportException( e );
						}
					} );				
				}
			}

		/**
		 * Adds the item.
		 */
		private void addItem()
			{
			// Takes a snapshot of the engine's current selection. The input fields are copied only
			// when input is selected, so read-only entries keep null input and post fix.
			String context = engine.getSelectedContext();
			String server = engine.getSelectedServer();
			String device = engine.getSelectedDevice();
			String property = engine.getSelectedProperty();
			int dataSize = engine.getDataSize();
			String format = engine.getSelectedDataType();
			final TPropertyQuery tpq = engine.getPropertyInfo();
			TableItem item = new TableItem( context, server, device, property, tpq );
			if ( engine.isInputSelected() )
				{
				item.inputFormat = engine.getSelectedInputDataType();
				item.inputText = engine.getInputText();
				item.postFix = engine.getPostFix();
				}
			item.size = dataSize;
			item.readFormat = format;
			setItem( item );
			}
		
		@Override
		public void setVisible(boolean aFlag)
			{
			super.setVisible(aFlag);
			// Showing the panel selects the blank last row, so the next engine change appends.
			// With an empty table (one row), the current selection is added at once.
			if (aFlag) {
				int row = table.getModel().getRowCount();
				table.getSelectionModel().setSelectionInterval( row - 1, row - 1);
				if (row == 1) {
					addItem();
				}
			}
		}
		
		/**
		 * Sets the item.
		 *
		 * @param item the new item
		 */
		public void setItem( TableItem item )
			{
			// Writes into the selected row. With no selection (-1) nothing happens; with the blank
			// row selected the item is appended.
			int row = table.getSelectedRow();
			row = table.convertRowIndexToModel( row );
			if ( row < 0 )
				{
				return;
				}
			// suppress blocks the selection listener while this method moves the selection, so the
			// engine is not updated from the item it just supplied.
			suppress = true;
			if ( model.items.size() > row && row > -1 )
				{
				TableItem oldItem = model.items.get( row );
				// An equal item at the same row is only reselected, with no model change and no
				// new read.
				if ( (oldItem != null && oldItem.equals(item)) || oldItem == null && item == null )
					{
					table.getSelectionModel().setSelectionInterval( row, row );
					suppress = false;
					return;
					}
				}
			model.setItem( item, row );
			// model.setItem cleared the selection, so it is restored to the same row.
			table.getSelectionModel().setSelectionInterval( row, row );
			// Only items with fewer than 10 elements get an immediate single read when they are
			// placed.
			if ( item.size < 10 )
				{
				setUpLink( item, false );
				}
			suppress = false;
			}

		/**
		 * Clear.
		 */
		public void clear()
			{
			// Only the rows are removed; entries in activeLinks stay until stop is called.
			model.items.clear();
			model.fireTableDataChanged();
			}

		/**
		 * Read. 
		 */
		public void read()
			{
			// One-shot read of every row after closing any existing links.
			setUpLinks( false );
			}

		/**
		 * Stop.
		 */
		public void stop()
			{
			// Closes every open link; the map is emptied afterwards so setUpLink will create new
			// ones.
			for ( TLink link: activeLinks.values() )
				{
				link.close();
				}
			activeLinks.clear();
			}

		/**
		 * Start.
		 */
		public void start()
			{
			// Same as read, but each link keeps polling until stop.
			setUpLinks( true );
			}

		/**
		 * Sets the up links.
		 *
		 * @param poll the poll
		 */
		private void setUpLinks( final boolean poll )
			{
			stop();
			for ( TableItem ti: model.items )
				{
				setUpLink( ti, poll );
				}
			}
		
		/**
		 * Sets the up link.
		 *
		 * @param ti the item
		 * @param poll the poll
		 */
		private void setUpLink( final TableItem ti, final boolean poll )
			{
			// Rows with any missing address part are skipped without a message.
			if ( ti.context == null || ti.server == null || ti.device == null || ti.property == null )
				{
				return;
				}	
			// An equal item that already has a link gets no second one.
			TLink link = activeLinks.get( ti );
			if ( link != null )
				{
				return;
				}
	        String tgt = ti.device == null ? ti.server : (ti.server + "/" + ti.device);
	        // The context is prepended unless it is empty or "DEFAULT". Example: context "C1",
	        // server "S", device "D" give "/C1/S/D"; context "DEFAULT" gives "S/D".
	        if ( ti.context != null && ti.context.length() > 0 && ti.context.compareTo("DEFAULT") != 0 )
				{
	        	tgt = "/" + ti.context + "/" + tgt;
				}
	        
	        // A null read format is looked up as "NULL".
	        String fmt = ti.readFormat == null ? "NULL" : ti.readFormat;
	        short ifmt = TFormat.getFormatCode( fmt );
	        TDataType dataOut;
	        String ftag = null;
	        if ( ifmt == 7 )
	        	{
	        	// structures: register the struct info and size the buffer from it
    			TQuery.AcquireAndRegisterStructInfo( ti.context, ti.server, ti.tpq.prpTag );
	        	int ssiz = TStructRegistry.getSizeInBytes( ti.tpq.prpTag, ti.context, ti.server );
	        	if ( ssiz != -1 )
	        		{
	        		// The buffer holds size structs, e.g. a 24-byte struct with size 4 needs 96
	        		// bytes. An unknown struct size falls back to the byte size from the property
	        		// info, with no tag.
	        		ssiz *= ti.size;
		        	byte[] sdata = new byte[ssiz];
		        	dataOut = new TDataType( sdata, ti.tpq.prpTag );
		        	dataOut.setTagKey( "/" + ti.context + "/" + ti.server );
	        		}
	        	else
	        		{
	        		ssiz = ti.tpq.prpSize;
		        	byte[] sdata = new byte[ssiz];
		        	dataOut = new TDataType( sdata );
	        		}
	        	}
	        else if ( ifmt == 55 || ifmt == 59 )
	        	{
	        	// For these two format codes the row gets a fixed message and no link is made.
	        	ti.setValue( "Image is too complex to display here", 0, 0 );
	        	return;
	        	}
	        else
	        	{
	        	// Bitfield formats and format code 63 pass the property tag to the output buffer.
	        	if (TFormat.isBitfield( ifmt ) || ifmt == 63)
	        		{
	        		ftag = ti.tpq.prpTag;
	        		}
	        	dataOut = new TDataType( ti.size, ifmt, ftag );
	        	}
			final TDataType dout = dataOut;
			TDataType din = null;
			if ( ti.inputFormat != null )
				{
				String text = ti.inputText;
				if ( text != null )
					{
					// The post fix is appended before date parsing. Messages from the parser are
					// written into the row's value, and nothing is sent, so no read overwrites them.
					text += ti.postFix == null ? "" : ti.postFix.getPostFix();
					boolean[] failed = { false };
					text = Utilities.parseTextWithDate( text, ti.inputFormat, s-> { failed[0] = true; ti.setValue( s, 0, 0); } );
					if ( failed[0] )
						{
						return;
						}
					}
				else if (ti.postFix != null && ti.postFix != PostFix.NONE)
					{
					// With no text but a post fix other than NONE, the post fix alone is sent.
					text = ti.postFix.getPostFix();
					}
				// din stays null when there is no text to send, so the link only reads.
				din = text == null ? null : TDataType.toTDataType( text, ti.inputFormat );
				}
			try
				{
			link = new TLink( tgt, ti.property, dout, din, (short) 1 );
			// Mode 3 when polling, 1 for a single read.
			int mode = poll ? 3 : 1; 
			int cc = link.attach( mode, new TLinkCallback()
				{
				@Override
				public void callback( final TLink link )
					{
					// A single read closes its link and leaves activeLinks at the first callback,
					// so a later read can attach again.
					if ( !poll )
						{
						link.close();
						activeLinks.remove( ti );
						}
					if ( link.getLinkStatus() == 0 )
						{
						// Array elements are joined with "; ", and a trailing ';' is dropped, e.g.
						// "1; 2; 3;" becomes "1; 2; 3".
						dout.setArrayDelimiter( "; " ); // separate array elements readably
						String s = dout.toString().trim();
						if ( !s.isEmpty() && s.charAt( s.length() - 1 ) == ';' )
							{
							s = s.substring( 0, s.length() - 1 );
							}
						ti.setValue( s, dout.dTimestamp, dout.getSystemDataStamp() );
						}
					else
						{
						ti.setValue( TErrorList.toString( link.getLinkStatus() ), dout.dTimestamp, dout.getSystemDataStamp() );
						}
					}
				}, engine.getTimeout() );
			// A negative attach result is a failure code: the link is closed and the row shows the
			// error text for its positive value. Otherwise the link is registered so stop can
			// close it.
			if ( cc < 0 )
				{
				link.close();
				ti.setValue( TErrorList.toString( -cc ), 0, 0 );
				}
			else
				{
				activeLinks.put( ti, link );
				}
			} 
			catch (UnresolvedAddressException e)
				{
				// An address that cannot be resolved shows its message in the row's value column.
				ti.setValue( e.getMessage(), 0, 0 );
				}
			}

		/* (non-Javadoc)
		 * @see java.awt.Container#setEnabled(boolean)
		 */
		@Override
		public void setEnabled( boolean enabled )
			{
			super.setEnabled( enabled );
			// The inner table is enabled and disabled together with the panel.
			table.setEnabled( enabled );
			}

		/**
		 * Data to file.
		 *
		 * @param printer the printer
		 */
		void dataToFile( final Printer printer )
			{
			final List<TableItem> items = new ArrayList<>();
			try
				{
				// The items are copied on the event thread with invokeAndWait, so this method must
				// not be called from that thread. If the copy is interrupted, the list may be
				// empty and only what was copied is printed.
				SwingUtilities.invokeAndWait( () ->
					{
					items.addAll( model.items );
					} );
				}
			catch ( InvocationTargetException | InterruptedException e )
				{
				engine.reportException( e );
				}
			StringBuilder sb = new StringBuilder( items.size() * 200 );
			for ( TableItem i: items )
				{
				// One "address: value" line per item; a null value prints as "null".
				sb.append( i.address ).append( ':' ).append( ' ' ).append( i.value ).append( '\n' );
				}
			printer.printString( sb.toString() );
			}
		
} // class ICTable
