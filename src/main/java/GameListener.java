/**
 * Constant tables shared by GameCanvas and SaveGame. Positions are whole table units (cue ball
 * first, x and y pairs); the cushions lie at x = +-108 and y = +-236, the baulk line at y = 130.
 * POCKETS and AIM_POINTS are 16.16. Rectangles are x, y, w, h in the font sheet image.
 */
public interface GameListener {
	/** Pocket centres in moveBall's zone order: bottom left, bottom right, top left, top right, right, left. */
	int[] POCKETS = { -114 << 16, 242 << 16, 114 << 16, 242 << 16, -114 << 16, -242 << 16, 114 << 16, -242 << 16,
			118 << 16, 0, -118 << 16, 0 };

	/** The points object balls are aimed at, one per pocket, in POCKETS order. */
	int[] AIM_POINTS_X = { -110 << 16, 110 << 16, -110 << 16, 110 << 16, 114 << 16, -114 << 16 };

	int[] AIM_POINTS_Y = { 238 << 16, 238 << 16, -238 << 16, -238 << 16, 0, 0 };

	/** The 8-ball rack: apex on the foot spot, the 8 in the middle of the third row. */
	int[] START_POSITIONS = { 0, 160, 0, -118, 7, -131, -14, -144, -7, -157, 21, -157, -28, -170, 14, -170, 0,
			-144, -7, -131, 14, -144, -21, -157, 7, -157, -14, -170, 0, -170, 28, -170 };

	/** The 9-ball diamond: the 1 at the apex, the 9 in the middle. */
	int[] NINE_BALL_POSITIONS = { 0, 160, 0, -118, -7, -131, 7, -131, -14, -144, 14, -144, -7, -157, 7, -157, 0,
			-170, 0, -144 };

	/**
	 * One trick-shot layout per level, each able to meet that level's pass test in
	 * SaveGame.updateState. The cue ball is in hand, below the baulk line.
	 */
	int[][] CUSTOM_POSITIONS = {
			{ 20, 152, 60, 190 },
			{ -40, 160, -100, -220, -100, -190, -100, -160, -100, -130, -100, -100, -100, -70, -100, -40, 60, -150 },
			{ 0, 160, 0, 40, -60, -200 },
			{ -60, 150, 80, 0, 20, 70 },
			{ 0, 200, -40, 40, 40, 40, 80, 0 },
			{ 0, 140, 50, -150, -50, -150 } };

	int[] CUE_COLORS = { 16777215 };

	int[] LOW_GROUP_COLORS = { 14680064 };

	int[] HIGH_GROUP_COLORS = { 16766976 };

	int[] BLACK_COLORS = { 1052688 };

	/** Ball k's colour at k * 3; each triple is base, light, dark. */
	int[] NUMBERED_COLORS = { 16777215, 16777215, 14737632, 16766976, 16772744, 12615680, 2105568, 4210943,
			1052784, 14680064, 16728128, 8388608, 8388736, 11546816, 4194368, 16744448, 16756832, 12603392, 32768,
			4235328, 16384, 8388608, 11534336, 4194304, 1052688, 4210752, 0, 16766976, 16772744, 12615680,
			2105568, 4210943, 1052784, 14680064, 16728128, 8388608, 8388736, 11546816, 4194368, 16744448,
			16756832, 12603392, 32768, 4235328, 16384, 8388608, 11534336, 4194304 };

	/** Ball k's number as a polyline of x, y points in a 10 x 20 box. */
	int[][] DIGIT_STROKES = { {}, { 5, 0, 5, 20 }, { 0, 0, 10, 0, 10, 10, 0, 10, 0, 20, 10, 20 },
			{ 0, 0, 10, 0, 10, 10, 0, 10, 10, 10, 10, 20, 0, 20 }, { 0, 0, 0, 10, 10, 10, 10, 0, 10, 20 },
			{ 10, 0, 0, 0, 0, 10, 10, 10, 10, 20, 0, 20 }, { 10, 0, 0, 0, 0, 20, 10, 20, 10, 10, 0, 10 },
			{ 0, 0, 10, 0, 10, 20 }, { 0, 10, 0, 0, 10, 0, 10, 20, 0, 20, 0, 10, 10, 10 },
			{ 10, 10, 0, 10, 0, 0, 10, 0, 10, 20, 0, 20 } };

	/** Up arrow, down arrow, left icon, right icon. */
	int[] SOFTKEY_RECTS = { 0, 0, 11, 6, 0, 6, 11, 6, 11, 0, 12, 12, 23, 0, 12, 12 };

	/** Left label, right label, left cap, right cap. */
	int[] LABEL_RECTS = { 0, 12, 58, 14, 58, 12, 58, 14, 0, 26, 8, 14, 58, 26, 8, 14 };

	int[] TICKER_RECT = { 35, 0, 24, 12 };

	int[] TICKER_X = { 0, 1, 2, 1, 0, -1, -2, -1 };

	int[] TICKER_Y = { 0, -2, -3, -2, 0, 0, 0, 0 };

	int[] TICKER_X_ALT = { 0, 2, 4, 2, 0 };

	int[] TICKER_Y_ALT = { 0, 0, 0, 0, 0 };

	/** Pad width, height and the x offset of its pressed look. */
	int[] DPAD_CLIP = { 40, 40, 40 };

	/** Pad width, height and the x offsets of the idle and the pressed rotate pad. */
	int[] ROTATE_CLIP = { 40, 40, 80, 120 };

	/** Key mask, then x, y, w, h of the cell that lights up. */
	int[] DPAD_KEYS = { 0x2004, 13, 0, 14, 13, 0x8100, 13, 27, 14, 13, 0x10010, 0, 13, 13, 14, 0x4040, 27, 13, 13,
			14, 0x1020, 13, 13, 14, 14 };

	int[] ROTATE_KEYS = { 0x10010, 0, 0, 20, 40, 0x4040, 20, 0, 20, 40 };

	int[] BALL_SHAKE_OFFSETS = { 2, -2, 2, -2, 1, -1, 1, 0 };

	int[] SHAKE_OFFSETS = { 3, -3, 2, -2, 1, -1, 1, 0 };

	/** Segments of the aim guide after contact, per aimLevel. */
	int[] AIM_LENGTHS = { 8, 16, 32 };

	int[] HEADER_SIZES = { 6, 6, 6, 6 };

	int[] FOOTER_SIZES = { 14, 14, 14, 14 };

	/** Money for passing each trick-shot level. */
	int[] LEVEL_BONUS = { 1000, 2000, 3000, 4000, 5000, 6000 };

	/** SQRT_TABLE[i] = round(16 sqrt i). */
	int[] SQRT_TABLE = {
			0, 16, 23, 28, 32, 36, 39, 42, 45, 48, 51, 53, 55, 58, 60, 62, 64, 66, 68, 70, 72, 73, 75, 77,
			78, 80, 82, 83, 85, 86, 88, 89, 91, 92, 93, 95, 96, 97, 99, 100, 101, 102, 104, 105, 106, 107,
			109, 110, 111, 112, 113, 114, 115, 116, 118, 119, 120, 121, 122, 123, 124, 125, 126, 127, 128,
			129, 130, 131, 132, 133, 134, 135, 136, 137, 138, 139, 139, 140, 141, 142, 143, 144, 145, 146,
			147, 148, 148, 149, 150, 151, 152, 153, 153, 154, 155, 156, 157, 158, 158, 159, 160, 161, 162,
			162, 163, 164, 165, 166, 166, 167, 168, 169, 169, 170, 171, 172, 172, 173, 174, 175, 175, 176,
			177, 177, 178, 179, 180, 180, 181, 182, 182, 183, 184, 185, 185, 186, 187, 187, 188, 189, 189,
			190, 191, 191, 192, 193, 193, 194, 195, 195, 196, 197, 197, 198, 199, 199, 200, 200, 201, 202,
			202, 203, 204, 204, 205, 206, 206, 207, 207, 208, 209, 209, 210, 210, 211, 212, 212, 213, 213,
			214, 215, 215, 216, 216, 217, 218, 218, 219, 219, 220, 221, 221, 222, 222, 223, 223, 224, 225,
			225, 226, 226, 227, 227, 228, 229, 229, 230, 230, 231, 231, 232, 232, 233, 234, 234, 235, 235,
			236, 236, 237, 237, 238, 238, 239, 239, 240, 241, 241, 242, 242, 243, 243, 244, 244, 245, 245,
			246, 246, 247, 247, 248, 248, 249, 249, 250, 250, 251, 251, 252, 252, 253, 253, 254, 254, 255,
			255 };
}
