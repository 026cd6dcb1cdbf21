/*
 * Applies a color-mixing filter. A small big-endian binary record is read from a raw resource or
 * an app-private file and becomes a 4x4 color matrix plus a 4-component offset, which are sent as
 * shader uniforms before each draw. load runs the parent's setup first, then picks the source by
 * whether a filename was given. The parser fills the shared colorMatrix and colorOffset fields
 * that renderOver later reads, so until a load succeeds the uniforms are all zeros.
 */
package io.kam.studio.editor;

import android.content.Context;
import android.opengl.GLES20;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ChannelMixerFilter extends CAFilter {
	int resourceId;
	String filename;
	
	public ChannelMixerFilter (int resourceId, int vertexShaderId, int fragmentShaderId) {
        super(vertexShaderId,fragmentShaderId);
        this.resourceId = resourceId;
    }
    
    public ChannelMixerFilter (String filename, int vertexShaderId, int fragmentShaderId) {
        super(vertexShaderId,fragmentShaderId);
        this.filename = filename;
    }

	
	/**
	 * GL reads this column-major because transpose is false, so index i*4+j is column i, row j;
	 * parsed values are stored as raw/100, e.g. a stored 150 becomes 1.5f.
	 */
	float[] colorMatrix = new float[16];
	float[] colorOffset = new float[4];
	
	short version;
	short monochrome;
	
	@Override
	public void renderOver(final int texture) {

		// The program must be current first, because glUniform calls set uniforms on whichever
		// program is in use.
		GLES20.glUseProgram(programHandle);
		
		 // get handle to the color matrix uniform
        int colorMatrixHandle = GLES20.glGetUniformLocation(programHandle, "colorMatrix");
        GLES20.glUniformMatrix4fv(colorMatrixHandle, 1, false, CATexture.vertexBufferFromArray(colorMatrix));

        
        int colorOffsetHandle = GLES20.glGetUniformLocation(programHandle, "colorOffset");
        GLES20.glUniform4fv(colorOffsetHandle, 1, CATexture.vertexBufferFromArray(colorOffset));
	
        super.renderOver(texture);       
	}
	
	public void loadChannelMixerFromResource (Context context) {
		InputStream is = context.getResources().openRawResource(resourceId);
		loadChannelMixerFromInputStream(is);	
	}
	
	/**
	 * If the file is missing, the trace is printed and colorMatrix and colorOffset keep what they
	 * held, which is zeros on a first load.
	 */
	void loadChannelMixerFromLocalFile (Context context) {
		try {
			InputStream is = context.openFileInput(filename);
			loadChannelMixerFromInputStream(is);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	public void load(final Context context) {
		super.load(context);
		
		// A null filename means the instance came from the resource-id constructor.
		if (filename == null) {
			loadChannelMixerFromResource(context);
		}
		else {
			loadChannelMixerFromLocalFile(context);
		}
    }
	    
    /**
     * Each value is a signed 16-bit big-endian short divided by 100. After version and the
     * monochrome flag come groups of five shorts: three matrix weights, one that is read and
     * discarded, then an offset. A nonzero flag means one group shared by all three channels. Zero
     * means three groups, where group i fills indices i*4+0..2 and colorOffset[i].
     */
    void loadChannelMixerFromInputStream(final InputStream is)
    {
        try {

        	byte[] buffer = new byte[2];
        	short value;
        	
        	is.read(buffer);
        	version = ByteBuffer.wrap(buffer).order(ByteOrder.BIG_ENDIAN).asShortBuffer().get();
        	
        	is.read(buffer);
        	monochrome = ByteBuffer.wrap(buffer).order(ByteOrder.BIG_ENDIAN).asShortBuffer().get();
        	     	
        	if (monochrome != 0)
        	{
        		is.read(buffer);
        		value = ByteBuffer.wrap(buffer).order(ByteOrder.BIG_ENDIAN).asShortBuffer().get();
        		// Indices 0, 4 and 8 are row 0 of columns 0 to 2, so in monochrome each weight
        		// repeats across the three columns.
        		colorMatrix[0] = colorMatrix[4] = colorMatrix[8] = value / 100.0f;
        		
        		is.read(buffer);
        		value = ByteBuffer.wrap(buffer).order(ByteOrder.BIG_ENDIAN).asShortBuffer().get();
        		colorMatrix[1] = colorMatrix[5] = colorMatrix[9] = value / 100.0f;
        		
        		is.read(buffer);
        		value = ByteBuffer.wrap(buffer).order(ByteOrder.BIG_ENDIAN).asShortBuffer().get();
        		colorMatrix[2] = colorMatrix[6] = colorMatrix[10] = value / 100.0f;
        		
        		// The fourth short of the group is overwritten without use; only the fifth becomes
        		// the offset.
        		is.read(buffer);
        		is.read(buffer);
        		
        		value = ByteBuffer.wrap(buffer).order(ByteOrder.BIG_ENDIAN).asShortBuffer().get();
        		colorOffset[0] = colorOffset[1] = colorOffset[2] = value / 100.0f;
        	}
        	else 
        	{
        		for (int i = 0; i<3; i++)
        		{
        			is.read(buffer);
        			value = ByteBuffer.wrap(buffer).order(ByteOrder.BIG_ENDIAN).asShortBuffer().get();
            		colorMatrix[i*4+0] = value / 100.0f;

            		is.read(buffer);
            		value = ByteBuffer.wrap(buffer).order(ByteOrder.BIG_ENDIAN).asShortBuffer().get();
            		colorMatrix[i*4+1] = value / 100.0f;
            		
            		is.read(buffer);
            		value = ByteBuffer.wrap(buffer).order(ByteOrder.BIG_ENDIAN).asShortBuffer().get();
            		colorMatrix[i*4+2] = value / 100.0f;
            		
            		is.read(buffer);
            		is.read(buffer);
            		
            		value = ByteBuffer.wrap(buffer).order(ByteOrder.BIG_ENDIAN).asShortBuffer().get();
            		colorOffset[i] = value / 100.0f;
            	
        		}

        	}
        	
        	
        	// Only index 15 of the fourth row and column is set; indices 3, 7, 11 and 12 to 14
        	// keep their initial zero, as does colorOffset[3].
        	colorMatrix[15] = 1;
        	
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }



}
