package app.graphics;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Small OpenGL ES 2.0 and text helpers shared by the renderers and views.
 */
public final class GlUtils {

    private GlUtils() {
    }

    /**
     * Reads a raw resource as UTF-8 text. A resource that cannot be read gives an empty string.
     */
    public static String readRawText(Context context, int rawId) {
        try (InputStream in = context.getResources().openRawResource(rawId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.e("GlUtils", "Could not read raw resource " + rawId, e);
            return "";
        }
    }

    /**
     * Compiles one shader. Returns 0 when compilation fails; the info log is written to logcat.
     */
    public static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            return 0;
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e("GlUtils", "Shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /**
     * Loads the vertex and fragment shader sources from raw resources, compiles and links them.
     * Returns the program id, or 0 when either shader or the link fails.
     */
    public static int loadProgram(Context context, int vertexRawRes, int fragmentRawRes) {
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, readRawText(context, vertexRawRes));
        int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, readRawText(context, fragmentRawRes));
        if (vertexShader == 0 || fragmentShader == 0) {
            return 0;
        }
        int program = GLES20.glCreateProgram();
        if (program == 0) {
            return 0;
        }
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // The shaders are only flagged here; GL frees them with the program.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        if (status[0] == 0) {
            Log.e("GlUtils", "Program link failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    /**
     * Upper-cases the first character. For example, "flagellocyte" gives "Flagellocyte". Null and
     * empty strings are returned unchanged.
     */
    public static String capitalize(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }
}
