/*
 * Issues one draw call from a DrawingPass. It binds the program, uploads each uniform by its GL
 * type and binds each sampler slot to the texture unit with the same index. It then sets up every
 * attribute from its buffer and draws a triangle strip. Every GL call is followed by checkGLError,
 * so the first GL error throws and ends the draw. Index i in the pass arrays is read against entry
 * i of the program's lists, so the two must stay aligned.
 */
package com.duanqu.qupai.gl;

import android.opengl.GLES20;
import android.util.Log;

import com.google.common.base.Charsets;

public final class RendererImpl {

	private static final String TAG = "RendererImpl";

	public void draw(DrawingPass pass) {

		GLES20.glUseProgram(pass.pipeline.program.id);
		GLES20Util.checkGLError();

		{
			final int uniform_num = pass.uniformDataList.length;

			for (int i = 0; i < uniform_num; ++i) {

				// Each uniform uploads one element (count 1), read from its array starting at the
				// stored offset.
				final float[] data = pass.uniformDataList[i];
				final int offset = pass.uniformOffsetList[i];
				final ActiveUniform uniform = pass.pipeline.program.uniformList[i];

				// Only float, vec2-4 and mat2-4 uniforms are supported; any other type throws.
				switch (uniform.type) {

					case GLES20.GL_FLOAT: {

						GLES20.glUniform1fv(uniform.location, 1, data, offset);
						GLES20Util.checkGLError();

						break;
					}

					case GLES20.GL_FLOAT_MAT4: {

						GLES20.glUniformMatrix4fv(uniform.location, 1, false, data, offset);
						GLES20Util.checkGLError();

						break;
					}

					case GLES20.GL_FLOAT_VEC2: {

						GLES20.glUniform2fv(uniform.location, 1, data, offset);
						GLES20Util.checkGLError();

						break;
					}

					case GLES20.GL_FLOAT_VEC3: {

						GLES20.glUniform3fv(uniform.location, 1, data, offset);
						GLES20Util.checkGLError();

						break;
					}

					case GLES20.GL_FLOAT_VEC4: {

						GLES20.glUniform4fv(uniform.location, 1, data, offset);
						GLES20Util.checkGLError();

						break;
					}

					case GLES20.GL_FLOAT_MAT2: {

						GLES20.glUniformMatrix2fv(uniform.location, 1, false, data, offset);
						GLES20Util.checkGLError();

						break;
					}

					case GLES20.GL_FLOAT_MAT3: {

						GLES20.glUniformMatrix3fv(uniform.location, 1, false, data, offset);
						GLES20Util.checkGLError();

						break;
					}

					default: {

						throw new UnsupportedOperationException();
					}
				}
			}
		}

		{
			final int sampler_num = pass.samplerList.length;

			for (int i = 0; i < sampler_num; ++i) {

				final Sampler sampler = pass.samplerList[i];
				final Texture texture = pass.textureList[i];

				final ActiveSampler active_sampler = pass.pipeline.program.samplerList[i];

				// Sampler uniform i always points at texture unit i, so unit count follows sampler
				// count. Unit 32 or above throws in getTextureUnitID.
				GLES20.glUniform1i(active_sampler.location, i);
				GLES20Util.checkGLError();

				GLES20.glActiveTexture(GLES20Util.getTextureUnitID(i));
				GLES20Util.checkGLError();

				GLES20.glBindTexture(texture.target, texture.id);
				GLES20Util.checkGLError();

				// Filter and wrap parameters are stored on the texture. They are reapplied only
				// when the last sampler used with this texture differs by reference, which skips
				// four glTexParameteri calls on repeat draws.
				if (texture.currentSampler != sampler) {

					GLES20.glTexParameteri(texture.target, GLES20.GL_TEXTURE_MAG_FILTER, sampler.magFilter);
					GLES20Util.checkGLError();

					GLES20.glTexParameteri(texture.target, GLES20.GL_TEXTURE_MIN_FILTER, sampler.minFilter);
					GLES20Util.checkGLError();

					GLES20.glTexParameteri(texture.target, GLES20.GL_TEXTURE_WRAP_S, sampler.wrapS);
					GLES20Util.checkGLError();

					GLES20.glTexParameteri(texture.target, GLES20.GL_TEXTURE_WRAP_T, sampler.wrapT);
					GLES20Util.checkGLError();

					texture.currentSampler = sampler;
				}
			}
		}

		{
			final int attrib_num = pass.vertexBufferList.length;
			final ActiveAttrib[] attrib_list = pass.pipeline.program.attribList;

			for (int i = 0; i < attrib_num; ++i) {

				final ActiveAttrib attrib = attrib_list[i];

				final VertexAccessor vab = pass.vertexAccessorList[i];

				GLES20.glEnableVertexAttribArray(attrib.location);
				GLES20Util.checkGLError();

				GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, pass.vertexBufferList[i]);
				GLES20Util.checkGLError();

				// The stride and offset are byte values within the buffer bound just above, not
				// pointers into client memory.
				GLES20.glVertexAttribPointer(
						attrib.location, vab.size, vab.type, false,
						vab.stride, vab.offset);
				GLES20Util.checkGLError();
			}

			// The count is read as a strip. For example, 4 vertices from offset 0 give two
			// triangles.
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, pass.vertexOffset, pass.vertexCount);
			GLES20Util.checkGLError();

			// Attributes are disabled in reverse order after the draw, so each draw starts with
			// none enabled.
			for (int i = attrib_num - 1; i >= 0; --i) {

				final ActiveAttrib attrib = attrib_list[i];

				GLES20.glDisableVertexAttribArray(attrib.location);
				GLES20Util.checkGLError();
			}
		}
	}


	/**
	 * Validates the program, then logs the name, location, size and type of each active uniform
	 * for debugging. Validation status is read but not acted on.
	 */
	private void checkProgram(int progID) {

		GLES20.glValidateProgram(progID);
		GLES20Util.checkGLError();

		final int[] progLink = new int[1];

		GLES20.glGetProgramiv(progID, GLES20.GL_VALIDATE_STATUS, progLink, 0);

		final int[] nameLengthOut = new int[1];
		final int[] sizeOut = new int[1];
		final int[] typeOut = new int[1];

		GLES20.glGetProgramiv(progID, GLES20.GL_ACTIVE_UNIFORMS, sizeOut, 0);
		GLES20.glGetProgramiv(progID, GLES20.GL_ACTIVE_UNIFORM_MAX_LENGTH, nameLengthOut, 0);

		final int numUniforms = sizeOut[0];
		final int maxLength = nameLengthOut[0];

		// The buffer uses GL's maximum name length, which counts the terminator. The length GL
		// returns per uniform excludes the terminator, so only the name bytes are decoded.
		final byte[] nameBuffer = new byte[maxLength];

		for (int i = 0; i < numUniforms; i++) {
			GLES20.glGetActiveUniform(progID, i, nameBuffer.length, nameLengthOut, 0, sizeOut, 0, typeOut, 0, nameBuffer, 0);

			int length = nameLengthOut[0];
			int size = sizeOut[0];
			int type = typeOut[0];
			final String name = new String(nameBuffer, 0, length, Charsets.US_ASCII);

			final int loc = GLES20.glGetUniformLocation(progID, name);
			Log.d(TAG, "Program info " + "name " + name + " location " + loc + " size " + size + " type " + type + " length " + length);
		}

	}

}
