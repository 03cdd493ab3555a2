/*
 * Carries an optional tooltip, label, id, note and byte payload, serializes whichever of these are
 * set as a length-prefixed protocol message, and handles the reply. On a type 0 reply, readFrom
 * queues a new SyncRecord that points back at this one. When that record runs, it pushes the
 * source's tooltip, label and a payload refresh into the source's Updatable. The stream
 * constructor instead holds a payload that getData reads lazily.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class SyncRecord implements Storable, Runnable
{
	private SyncRecord source;
	private String tooltip;
	private String label;
	private Long id;
	private String note;
	private MainCanvas mainCanvas;
	private Updatable updatable;
	private byte[] data;
	private InputStream input;

	@Override
	public int getKind()
	{
		return 38;
	}

	@Override
	public boolean isVisible()
	{
		return true;
	}

	@Override
	public boolean isEnabled()
	{
		return true;
	}

	@Override
	public boolean isActive()
	{
		return false;
	}

	public final boolean hasSource()
	{
		return input != null || data != null;
	}

	@Override
	public void run()
	{
		if (source.tooltip != null)
		{
			source.updatable.setTooltip(source.tooltip);
		}

		// The label is set whenever label, id or note is present, so setLabel can receive null
		// when only id or note was given.
		if (source.label != null || source.id != null || source.note != null)
		{
			source.updatable.setLabel(source.label);
		}

		if (source.data != null && source.data.length > 0)
		{
			source.updatable.refresh();
		}
	}

	@Override
	public void writeTo(DataOutput output) throws IOException
	{
		// Only non-null fields are written, and an empty payload is left out just like a missing
		// one.
		ProtoMessage message = new ProtoMessage(MessageDescriptors.DESCRIPTOR_1199);

		if (tooltip != null)
		{
			message.setString(1, tooltip);
		}

		if (label != null)
		{
			message.setString(2, label);
		}

		if (data != null && data.length > 0)
		{
			ProtoMessage dataMessage = new ProtoMessage(MessageDescriptors.DESCRIPTOR_1198);
			dataMessage.setBytes(1, data);
			message.setMessage(4, dataMessage);
		}

		if (id != null)
		{
			message.setLong(3, id.longValue());
		}

		if (note != null)
		{
			message.setString(5, note);
		}

		if (false)
		{
			message.setBool(6, true);
		}

		output.writeInt(message.getSerializedSize());
		message.writeTo((OutputStream) output);
	}

	public final byte[] getData()
	{
		// The stream is read at most once: input is cleared even when reading throws, so after a
		// failure data stays null and later calls return null.
		if (data == null && input != null)
		{
			try
			{
				data = Place.readAllBytes(input);
			}
			catch (IOException ignore)
			{
			}

			input = null;
		}

		return data;
	}

	@Override
	public boolean readFrom(DataInput input)
	{
		ProtoMessage envelope = Place.readNode(MessageDescriptors.DESCRIPTOR_1200, input);
		int type = Place.getIntOrDefault(envelope, 1, -1);
		ProtoMessage result = envelope.getMessage(2);
		int status = Place.getIntOrDefault(result, 1, -1);

		// A type 0 reply with no main canvas returns without reporting status.
		switch (type)
		{
			case 0:
			{
				if (mainCanvas != null)
				{
					// The queued record reads this record's fields only when it runs, so changes
					// made to them before then are picked up.
					mainCanvas.runLater(new SyncRecord(this));
					return true;
				}

				break;
			}

			default:
			{
				if (status == 0 && mainCanvas != null)
				{
					// For any other type, status 0 also queues a send task when a canvas is set. The
					// status is reported either way.
					mainCanvas.runLater(new SendMessageTask(this, type));
				}

				SessionManager.sendStatus(status, this.mainCanvas);
				break;
			}
		}

		return true;
	}

	public static Updatable getStore(SyncRecord record)
	{
		return record.updatable;
	}

	public SyncRecord(InputStream input)
	{
		this.input = input;
	}

	public SyncRecord(SyncRecord source)
	{
		this.source = source;
	}

	public SyncRecord(String tooltip, String label, Long id, String note, byte[] data, MainCanvas mainCanvas, Updatable updatable)
	{
		this.tooltip = tooltip;
		this.label = label;
		this.id = id;
		this.note = note;
		this.data = data;
		this.mainCanvas = mainCanvas;
		this.updatable = updatable;
	}
}
