/**
 * Mesh data for the 3D view. No mesh art exists: every mesh is a blank placeholder (no
 * vertices, no faces), so the 3D view shows the balls, the baulk line and the D alone.
 */
public final class Models {
	/** sineTable[i] = round(4096 cos i degrees), i = 0..90; GameCanvas mirrors it per quadrant. */
	static final short[] sineTable = {
			4096, 4095, 4094, 4090, 4086, 4080, 4074, 4065, 4056, 4046, 4034, 4021, 4006, 3991, 3974, 3956,
			3937, 3917, 3896, 3873, 3849, 3824, 3798, 3770, 3742, 3712, 3681, 3650, 3617, 3582, 3547, 3511,
			3474, 3435, 3396, 3355, 3314, 3271, 3228, 3183, 3138, 3091, 3044, 2996, 2946, 2896, 2845, 2793,
			2741, 2687, 2633, 2578, 2522, 2465, 2408, 2349, 2290, 2231, 2171, 2110, 2048, 1986, 1923, 1860,
			1796, 1731, 1666, 1600, 1534, 1468, 1401, 1334, 1266, 1198, 1129, 1060, 991, 921, 852, 782, 711,
			641, 570, 499, 428, 357, 286, 214, 143, 71, 0 };

	/**
	 * Vertex and face arrays come in pairs sharing a number. Each has length zero, so a loop over
	 * one runs no times, and indexing into one throws ArrayIndexOutOfBoundsException.
	 */
	static final int[] verts0 = {};
	static final int[] faces0 = {};
	static final int[] verts1 = {};
	static final int[] faces1 = {};
	static final int[] verts2 = {};
	static final int[] faces2 = {};
	static final int[] verts3 = {};
	static final int[] faces3 = {};
	static final int[] verts4 = {};
	static final int[] faces4 = {};
	static final int[] verts5 = {};
	static final int[] faces5 = {};
	static final int[] verts14 = {};
	static final int[] faces14 = {};
	static final int[] verts15 = {};
	static final int[] faces15 = {};
	static final int[] verts16 = {};
	static final int[] faces16 = {};
	static final int[] verts17 = {};
	static final int[] faces17 = {};
	static final int[] verts18 = {};
	static final int[] faces18 = {};
	static final int[] verts19 = {};
	static final int[] faces19 = {};
	static final int[] verts20 = {};
	static final int[] faces20 = {};
	static final int[] verts21 = {};
	static final int[] faces21 = {};
	static final int[] verts22 = {};
	static final int[] faces22 = {};
	static final int[] verts23 = {};
	static final int[] faces23 = {};
	static final int[] verts24 = {};
	static final int[] faces24 = {};
	static final int[] verts25 = {};
	static final int[] faces25 = {};
	static final int[] verts26 = {};
	static final int[] faces26 = {};
	static final int[] verts27 = {};
	static final int[] faces27 = {};
	static final int[] verts28 = {};
	static final int[] faces28 = {};

	/**
	 * Colour arrays exist for only some mesh numbers, plus one for the front part. Like the
	 * meshes, each has length zero.
	 */
	static final int[] colors0 = {};
	static final int[] colors1 = {};
	static final int[] colors3 = {};
	static final int[] colors5 = {};
	static final int[] colors19 = {};
	static final int[] colors23 = {};
	static final int[] colors25 = {};
	static final int[] colors26 = {};
	static final int[] colors27 = {};
	static final int[] frontPartColors = {};
}
