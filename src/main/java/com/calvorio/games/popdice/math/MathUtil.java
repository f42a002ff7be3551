package com.calvorio.games.popdice.math;

/**
 * Matrix helpers for the renderer. Matrices are 4x4 in OpenGL's column-major order: element
 * (row, col) is at index col * 4 + row.
 */
public class MathUtil {

	/**
	 * Maps a window point back into the world, as gluUnProject does.
	 *
	 * @return {x, y, z} in world space.
	 */
	public static float[] unProject(double winX, double winY, double winZ, double[] model,
			double[] proj, int[] viewport) {
		double[] inverse = invert(multiply(proj, model));
		// Window coordinates to normalized device coordinates (-1..1 on each axis).
		double[] in = {
				(winX - viewport[0]) * 2 / viewport[2] - 1,
				(winY - viewport[1]) * 2 / viewport[3] - 1,
				winZ * 2 - 1,
				1 };
		double[] out = new double[4];
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 4; col++) {
				out[row] += inverse[col * 4 + row] * in[col];
			}
		}
		return new float[] { (float) (out[0] / out[3]), (float) (out[1] / out[3]), (float) (out[2] / out[3]) };
	}

	/**
	 * The matrix that flattens a shape onto plane (a, b, c, d with ax + by + cz + d = 0) as seen
	 * from light (x, y, z, w; w = 0 for a directional light).
	 */
	public static float[] shadowmatrix(float[] plane, float[] light) {
		float dot = plane[0] * light[0] + plane[1] * light[1] + plane[2] * light[2] + plane[3] * light[3];
		float[] m = new float[16];
		for (int col = 0; col < 4; col++) {
			for (int row = 0; row < 4; row++) {
				m[col * 4 + row] = (row == col ? dot : 0) - light[row] * plane[col];
			}
		}
		return m;
	}

	private static double[] multiply(double[] a, double[] b) {
		double[] r = new double[16];
		for (int col = 0; col < 4; col++) {
			for (int row = 0; row < 4; row++) {
				for (int k = 0; k < 4; k++) {
					r[col * 4 + row] += a[k * 4 + row] * b[col * 4 + k];
				}
			}
		}
		return r;
	}

	/**
	 * Gauss-Jordan elimination with partial pivoting.
	 */
	private static double[] invert(double[] m) {
		double[] a = m.clone();
		double[] inv = new double[16];
		for (int i = 0; i < 4; i++) {
			inv[i * 4 + i] = 1;
		}
		for (int col = 0; col < 4; col++) {
			int pivot = col;
			for (int row = col + 1; row < 4; row++) {
				if (Math.abs(a[col * 4 + row]) > Math.abs(a[col * 4 + pivot])) {
					pivot = row;
				}
			}
			for (int k = 0; k < 4; k++) {
				double t = a[k * 4 + col]; a[k * 4 + col] = a[k * 4 + pivot]; a[k * 4 + pivot] = t;
				t = inv[k * 4 + col]; inv[k * 4 + col] = inv[k * 4 + pivot]; inv[k * 4 + pivot] = t;
			}
			double scale = a[col * 4 + col];
			for (int k = 0; k < 4; k++) {
				a[k * 4 + col] /= scale;
				inv[k * 4 + col] /= scale;
			}
			for (int row = 0; row < 4; row++) {
				double f = a[col * 4 + row];
				if (row != col && f != 0) {
					for (int k = 0; k < 4; k++) {
						a[k * 4 + row] -= f * a[k * 4 + col];
						inv[k * 4 + row] -= f * inv[k * 4 + col];
					}
				}
			}
		}
		return inv;
	}
}
