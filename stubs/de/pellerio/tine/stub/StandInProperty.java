/* Stand-in for the control-system device servers (not available): one property of a stand-in server, its values computed on each read. */
package de.pellerio.tine.stub;

import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TFormat;
import de.pellerio.tine.queryUtils.TPropertyQuery;
import de.pellerio.tine.structUtils.TStructDescription;
import de.pellerio.tine.structUtils.TTaggedStructure;
import de.pellerio.tine.types.DBLDBL;
import de.pellerio.tine.types.IMAGE;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A property and how its value is computed (its kind): sine, wave, counter, text, value (writable, keeps
 * what was written), struct, image, perdevice; stock kinds version, starttime, cycles, devices,
 * properties; meta kinds hist, egu, max, min, desc of a parent property.
 */
public class StandInProperty {
	private static final int IMAGE_WIDTH = 128;
	private static final int IMAGE_HEIGHT = 96;

	public final String name;
	final StandInServer server;
	final short format;
	final int size;
	final String kind;
	final StandInProperty parent;
	final String description;
	final boolean writable;
	String units = "";
	String tag = "";
	String init;
	int arrayType;
	int historyDepth;
	/** Values per row of a matrix. */
	int rowSize;
	float min;
	float max;
	/** The decorated meta properties of this property. */
	public final List<StandInProperty> meta = new ArrayList<>();
	/** This property first, then its overloads: later file lines of the same name. */
	public final List<StandInProperty> overloads = new ArrayList<>(List.of(this));
	private final Map<String, TDataType> written = new ConcurrentHashMap<>();
	/** Per device, samples {value, UTC seconds}, newest last. */
	private final Map<String, Deque<double[]>> history = new ConcurrentHashMap<>();

	/**
	 * From a file line: property NAME FORMAT SIZE KIND [key=value ...] [desc=text to the end of the line].
	 */
	StandInProperty(StandInServer server, String line) {
		int d = line.indexOf(" desc=");
		String[] w = (d < 0 ? line : line.substring(0, d)).trim().split("\\s+");
		Map<String, String> keys = new HashMap<>();
		for (int i = 5; i < w.length; i++) {
			keys.put(w[i].split("=", 2)[0], w[i].split("=", 2)[1]);
		}
		this.server = server;
		this.name = w[1];
		this.format = TFormat.getFormatCode(w[2]);
		this.size = Integer.parseInt(w[3]);
		this.kind = w[4];
		this.parent = null;
		this.description = d < 0 ? "" : line.substring(d + 6).trim();
		this.writable = kind.equals("value");
		units = keys.getOrDefault("units", "");
		tag = keys.getOrDefault("tag", "");
		init = keys.get("init");
		arrayType = Integer.parseInt(keys.getOrDefault("array", "0"));
		rowSize = Integer.parseInt(keys.getOrDefault("row", "0"));
		historyDepth = Integer.parseInt(keys.getOrDefault("hist", "0"));
		min = Float.parseFloat(keys.getOrDefault("min", "0"));
		max = Float.parseFloat(keys.getOrDefault("max", "0"));
		meta.add(new StandInProperty(server, name + ".EGU", 24, 1, "egu", this, "Units of " + name));
		meta.add(new StandInProperty(server, name + ".MAX", 5, 1, "max", this, "Upper range of " + name));
		meta.add(new StandInProperty(server, name + ".MIN", 5, 1, "min", this, "Lower range of " + name));
		meta.add(new StandInProperty(server, name + ".DESC", 24, 1, "desc", this, "Description of " + name));
		if (historyDepth > 0) {
			StandInProperty hist = new StandInProperty(server, name + ".HIST", 9, historyDepth, "hist", this,
					"History of " + name + " (value, UTC s)");
			hist.units = units;
			hist.min = min;
			hist.max = max;
			hist.arrayType = 32;
			meta.add(hist);
		}
	}

	/** A stock or meta property. */
	StandInProperty(StandInServer server, String name, int format, int size, String kind, StandInProperty parent,
			String description) {
		this.server = server;
		this.name = name;
		this.format = (short) format;
		this.size = size;
		this.kind = kind;
		this.parent = parent;
		this.description = description;
		this.writable = false;
	}

	public TPropertyQuery describe() {
		TPropertyQuery q = new TPropertyQuery();
		q.prpName = name;
		q.prpDescription = description;
		q.prpUnits = units;
		q.rngUnits = kind.equals("hist") ? "UTC s" : "";
		q.prpTag = tag;
		q.prpTagIn = writable ? tag : "";
		q.prpFormat = format;
		q.prpFormatIn = writable ? format : kind.equals("hist") ? 3 : 51;
		q.prpSize = size;
		q.prpArrayType = arrayType;
		q.rowSize = rowSize;
		q.prpHistoryDepthShort = historyDepth;
		q.prpMaxValue = max;
		q.prpMinValue = min;
		return q;
	}

	/** An empty value of the property's own format and size. */
	private TDataType blank() {
		if (format == 7) {
			return new TDataType(new byte[size * StandIn.getStruct(tag).getSizeInBytes()], tag);
		}
		return new TDataType(size, format, tag);
	}

	void write(String device, TDataType input) {
		TDataType value = blank();
		value.putData(input);
		written.put(device, value);
	}

	/**
	 * The current value for the device, computed now (or as last written).
	 *
	 * @param input the request's input (a history range for ".HIST")
	 * @param capacity the elements the caller can take
	 */
	TDataType read(String device, TDataType input, int capacity) {
		if (written.containsKey(device)) {
			return written.get(device);
		}
		int index = server.devices.indexOf(device);
		double t = (System.currentTimeMillis() - server.startMillis) / 1000.0;
		switch (kind) {
		case "sine":
			return new TDataType(new double[] { sine(index, t) });
		case "wave":
			double[] wave = new double[size];
			for (int i = 0; i < size; i++) {
				wave[i] = (index + 1) * Math.sin(2 * Math.PI * (4.0 * i / size - t / 5));
			}
			return new TDataType(wave);
		case "perdevice":
			double[] values = new double[server.devices.size()];
			for (int i = 0; i < values.length; i++) {
				values[i] = sine((index + i) % values.length, t);
			}
			return new TDataType(values);
		case "counter":
			return new TDataType(new double[] { Math.floor(t * 10) });
		case "text":
			return new TDataType(new String[] { device + " of " + server.name + " running for " + (int) t + " s, cycle "
					+ server.cycles.get() + ", " + server.attachments.size() + " link(s) attached" });
		case "value":
			return init == null ? blank() : TDataType.toTDataType(init, format);
		case "struct":
			return struct(device);
		case "image":
			return new TDataType(image(device, index, t));
		case "version":
			return new TDataType(new String[] { server.version() });
		case "starttime":
			return new TDataType(new double[] { server.startMillis / 1000 });
		case "cycles":
			return new TDataType(new double[] { server.cycles.get() });
		case "devices":
			return new TDataType(server.devices.toArray(new String[0]));
		case "properties":
			return new TDataType(server.regular.stream().map(p -> p.name).toArray(String[]::new));
		case "egu":
			return new TDataType(new String[] { parent.units });
		case "desc":
			return new TDataType(new String[] { parent.description });
		case "max":
			return new TDataType(new double[] { parent.max });
		case "min":
			return new TDataType(new double[] { parent.min });
		default:
			return parent.history(device, input, capacity);
		}
	}

	private static double sine(int device, double t) {
		return (device + 1) * Math.sin(2 * Math.PI * t / 10 + device);
	}

	/** Each field takes the value of the server property of the same name. */
	private TDataType struct(String device) {
		TStructDescription description = StandIn.getStruct(tag);
		TTaggedStructure structure = new TTaggedStructure(tag);
		for (TStructDescription.Field f : description.getFields()) {
			TDataType value = new TDataType(f.getArraySize(), f.getFormat(), null);
			StandInProperty p = server.getProperty(f.getName());
			if (p != null && p != this) {
				value.putData(p.read(device, null, f.getArraySize()));
			}
			structure.addField(value.getDataObject(), f.getName());
		}
		return new TDataType(structure);
	}

	/** A bright spot circling over a gradient; each device's spot runs at its own phase. */
	private static IMAGE image(String device, int index, double t) {
		IMAGE image = new IMAGE(IMAGE_WIDTH * IMAGE_HEIGHT);
		long now = System.currentTimeMillis();
		IMAGE.FrameHeader h = image.getFrameHeader();
		h.sourceWidth = IMAGE_WIDTH;
		h.sourceHeight = IMAGE_HEIGHT;
		h.bytesPerPixel = 1;
		h.effectiveBitsPerPixel = 8;
		h.frameNumber = (int) (t * 10);
		h.timestampSeconds = now / 1000;
		h.timestampMicroseconds = (int) (now % 1000) * 1000;
		h.cameraPortName = device;
		double cx = IMAGE_WIDTH / 2.0 + IMAGE_WIDTH / 3.0 * Math.cos(t + index);
		double cy = IMAGE_HEIGHT / 2.0 + IMAGE_HEIGHT / 3.0 * Math.sin(t + index);
		byte[] pixels = image.getImageFrameBuffer();
		for (int y = 0; y < IMAGE_HEIGHT; y++) {
			for (int x = 0; x < IMAGE_WIDTH; x++) {
				double spot = Math.exp(-((x - cx) * (x - cx) + (y - cy) * (y - cy)) / 120.0);
				pixels[y * IMAGE_WIDTH + x] = (byte) (30 + 60 * x / IMAGE_WIDTH + 160 * spot);
			}
		}
		return image;
	}

	/** Records the current value of the device, if this property keeps history. */
	void sample(String device) {
		if (historyDepth <= 0) {
			return;
		}
		TDataType value = new TDataType(new double[1]);
		value.putData(read(device, null, 1));
		Deque<double[]> samples = history.computeIfAbsent(device, k -> new ArrayDeque<>());
		synchronized (samples) {
			samples.addLast(new double[] { ((double[]) value.getDataObject())[0], System.currentTimeMillis() / 1000.0 });
			while (samples.size() > historyDepth) {
				samples.removeFirst();
			}
		}
	}

	/** The newest samples (at most capacity) within the optional input range {startUtcSeconds, stopUtcSeconds}. */
	private TDataType history(String device, TDataType input, int capacity) {
		long[] range = { 0, Long.MAX_VALUE };
		if (input != null && input.getData(range) == 2 && range[1] == 0) {
			range[1] = Long.MAX_VALUE;
		}
		List<DBLDBL> points = new ArrayList<>();
		Deque<double[]> samples = history.getOrDefault(device, new ArrayDeque<>());
		synchronized (samples) {
			for (double[] s : samples) {
				if (s[1] >= range[0] && s[1] <= range[1]) {
					DBLDBL point = new DBLDBL();
					point.d1val = s[0];
					point.d2val = s[1];
					points.add(point);
				}
			}
		}
		return new TDataType(points.subList(Math.max(0, points.size() - capacity), points.size()).toArray(new DBLDBL[0]));
	}
}
