/* Stand-in for the device's native graphics library (libSafeNativeGraphics, libNativeGraphics): the
 * natives of com.nortedex.dojamodoki.graphics. It reads models (.mbac) and motions (.mtra) as the Java
 * loaders do (ModelLoader2), poses bones as SkinnedModel.applyBones does, and draws nothing. */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* Handles are jints, so records are kept in a table and a handle is its index plus one. */
enum { CONTEXT = 1, TEXTURE, FIGURE, ACTION, GROUP_MESH };

typedef struct { int kind; } Record;
typedef struct { int kind, width, height; } Texture;
typedef struct { int kind, count; float *locals; int *parents; } Figure;
/* One action's keys for one bone: mode and, per key kind, an offset into values and a float count. */
typedef struct { int mode, matrix, move, moveCount, scale, scaleCount, turn, turnCount, twist, twistCount; } Track;
typedef struct { int kind, actions, bones, valueCount, capacity; int *frames; Track *tracks; float *values; } Action;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Record **records;
static int recordCount, recordCapacity;

static jint newHandle(Record *record)
{
	jint handle = 0;
	pthread_mutex_lock(&lock);
	if (recordCount == recordCapacity) {
		int capacity = recordCapacity ? recordCapacity * 2 : 64;
		Record **grown = realloc(records, capacity * sizeof *grown);
		if (grown) {
			records = grown;
			recordCapacity = capacity;
		}
	}
	if (recordCount < recordCapacity) {
		records[recordCount++] = record;
		handle = recordCount;
	}
	pthread_mutex_unlock(&lock);
	return handle;
}

static Record *findRecord(jint handle, int kind)
{
	Record *record = NULL;
	pthread_mutex_lock(&lock);
	if (handle > 0 && handle <= recordCount)
		record = records[handle - 1];
	pthread_mutex_unlock(&lock);
	return record && record->kind == kind ? record : NULL;
}

static void freeRecord(Record *record)
{
	if (!record)
		return;
	if (record->kind == FIGURE) {
		free(((Figure *) record)->locals);
		free(((Figure *) record)->parents);
	} else if (record->kind == ACTION) {
		free(((Action *) record)->frames);
		free(((Action *) record)->tracks);
		free(((Action *) record)->values);
	}
	free(record);
}

static void deleteHandle(jint handle)
{
	Record *record = NULL;
	pthread_mutex_lock(&lock);
	if (handle > 0 && handle <= recordCount) {
		record = records[handle - 1];
		records[handle - 1] = NULL;
	}
	pthread_mutex_unlock(&lock);
	freeRecord(record);
}

static jint keep(JNIEnv *env, Record *record)
{
	jint handle = record ? newHandle(record) : 0;
	if (!handle) {
		freeRecord(record);
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/OutOfMemoryError"), "native graphics");
	}
	return handle;
}

static void fail(JNIEnv *env, const char *exception, const char *message)
{
	(*env)->ThrowNew(env, (*env)->FindClass(env, exception), message);
}

/* Input bytes, read little-endian by byte or low bit first by bit; a read past the end sets bad. */
typedef struct { unsigned char *data; long length, pos; int bit, bad; } Reader;

static int openReader(JNIEnv *env, jbyteArray src, Reader *in)
{
	memset(in, 0, sizeof *in);
	if (!src) {
		fail(env, "java/lang/NullPointerException", "src");
		return 0;
	}
	in->length = (*env)->GetArrayLength(env, src);
	in->data = malloc(in->length + 1);
	if (!in->data) {
		fail(env, "java/lang/OutOfMemoryError", "native graphics");
		return 0;
	}
	(*env)->GetByteArrayRegion(env, src, 0, (jsize) in->length, (jbyte *) in->data);
	return 1;
}

static int u8(Reader *in)
{
	if (in->pos >= in->length) {
		in->bad = 1;
		return 0;
	}
	return in->data[in->pos++];
}

static int u16(Reader *in)
{
	int low = u8(in);
	return low | u8(in) << 8;
}

static int s16(Reader *in)
{
	return (short) u16(in);
}

static int s32(Reader *in)
{
	unsigned value = u16(in);
	return (int) (value | (unsigned) u16(in) << 16);
}

static unsigned bits(Reader *in, int n)
{
	unsigned value = 0;
	for (int i = 0; i < n; i++) {
		if (in->pos >= in->length) {
			in->bad = 1;
			return 0;
		}
		if (i < 32)
			value |= (unsigned) (in->data[in->pos] >> in->bit & 1) << i;
		if (++in->bit == 8) {
			in->pos++;
			in->bit = 0;
		}
	}
	return value;
}

static void skipBits(Reader *in, long n)
{
	long to = in->pos * 8 + in->bit + n;
	if (to > in->length * 8) {
		in->bad = 1;
		return;
	}
	in->pos = to / 8;
	in->bit = (int) (to % 8);
}

static void align(Reader *in)
{
	if (in->bit) {
		in->pos++;
		in->bit = 0;
	}
}

/* The bones of an .mbac model, read as ModelLoader2.parseModelData reads them: everything before
 * the bone records is only skipped; the 20-byte trailer is not checked. */
static Figure *readFigure(Reader *in)
{
	static const int widths[] = { 8, 10, 13, 16 };
	in->pos = 5;
	int extra = bits(in, 8) == 2;
	in->pos += 2;
	int groups = bits(in, 16);
	int fixedVertices = bits(in, 16);
	int vertices = bits(in, 16) + fixedVertices;
	int bones = bits(in, 16);
	int simpleVertices = bits(in, 16);
	int simple = bits(in, 16) + simpleVertices;
	int surfaces = bits(in, 16);
	bits(in, 16);
	int solid = bits(in, 16);
	if (surfaces > 0 && solid > 0)
		return NULL;
	in->pos += 4;
	int triangles = simpleVertices, faces = simple;
	if (surfaces > 0) {
		triangles = fixedVertices;
		faces = vertices;
		skipBits(in, 32L * surfaces);
	}
	for (int group = 0; group < groups && !in->bad; ) {
		int n = bits(in, 6) + 1;
		int width = widths[bits(in, 2)];
		if (group + n > groups)
			return NULL;
		skipBits(in, 3L * width * n);
		group += n;
	}
	if (extra) {
		align(in);
		for (int group = 0; group < groups && !in->bad; group++)
			skipBits(in, bits(in, 7) == 64 ? 3 : 8);
	}
	align(in);
	int tagBits = bits(in, 8);
	int indexBits = bits(in, 8);
	int uvBits = bits(in, 8);
	int auxBits = bits(in, 8);
	if (solid)
		skipBits(in, 32);
	int face = 0;
	for (int corners = 3; corners <= 4; corners++)
		for (; face < (corners == 3 ? triangles : faces) && !in->bad; face++)
			skipBits(in, tagBits + corners * indexBits + (solid ? auxBits : corners * 2 * uvBits));
	align(in);
	if (in->bad)
		return NULL;

	Figure *figure = calloc(1, sizeof *figure);
	if (!figure)
		return NULL;
	figure->kind = FIGURE;
	figure->count = bones;
	figure->locals = calloc(16 * (size_t) bones + 1, sizeof(float));
	figure->parents = calloc((size_t) bones + 1, sizeof(int));
	int ok = figure->locals && figure->parents, used = 0;
	for (int bone = 0; bone < bones && ok; bone++) {
		int vertexCount = bits(in, 16);
		int parent = (short) bits(in, 16);
		ok = parent < bone && used + vertexCount <= groups;
		used += vertexCount;
		figure->parents[bone] = parent;
		/* GlUtil.toMatrix: rows of 4.12 fixed point with the translation unscaled, last row 0 0 0 1 */
		float *local = figure->locals + 16 * bone;
		for (int i = 0; i < 12; i++)
			local[i] = (short) bits(in, 16) / (i % 4 == 3 ? 1.0f : 4096.0f);
		local[15] = 1.0f;
	}
	if (ok && !in->bad)
		return figure;
	freeRecord((Record *) figure);
	return NULL;
}

static int put(Action *action, float value)
{
	if (action->valueCount >= action->capacity)
		return 0;
	action->values[action->valueCount++] = value;
	return 1;
}

/* Keys of count entries: a frame, then width - 1 shorts, each divided by scale. */
static int readKeys(Reader *in, Action *action, int width, float scale, int *offset, int *count)
{
	int n = u16(in);
	*offset = action->valueCount;
	*count = n * width;
	for (int k = 0; k < n; k++) {
		if (!put(action, (float) u16(in)))
			return 0;
		for (int i = 1; i < width; i++)
			if (!put(action, s16(in) / scale))
				return 0;
	}
	return !in->bad;
}

/* One track, as ModelLoader2.readKeyframe reads it. */
static int readTrack(Reader *in, Action *action, Track *track)
{
	int mode = (signed char) u8(in);
	int ok = !in->bad;
	track->mode = mode;
	if (mode == 1)
		return ok;
	if (mode == 0) {
		track->matrix = action->valueCount;
		for (int i = 0; i < 12; i++)
			ok = ok && put(action, s16(in) / (i % 4 == 3 ? 1.0f : 4096.0f));
		return ok && put(action, 0.0f) && put(action, 0.0f) && put(action, 0.0f) && put(action, 1.0f) && !in->bad;
	}
	if (mode > 6)
		return 0;
	if (mode == 2 || mode == 6) {
		ok = ok && readKeys(in, action, 4, 1.0f, &track->move, &track->moveCount);
	} else if (mode == 3) {
		float x = s16(in), y = s16(in), z = s16(in);
		track->move = action->valueCount;
		track->moveCount = 4;
		ok = ok && put(action, 0.0f) && put(action, x) && put(action, y) && put(action, z);
	}
	if (mode == 2)
		ok = ok && readKeys(in, action, 4, 4096.0f, &track->scale, &track->scaleCount);
	ok = ok && readKeys(in, action, 4, 4096.0f, &track->turn, &track->turnCount);
	if (mode == 2 || mode == 4 || mode == 6) {
		int n = u16(in);
		track->twist = action->valueCount;
		track->twistCount = n * 2;
		for (int k = 0; k < n && ok; k++) {
			int frame = u16(in);
			ok = put(action, (float) frame) && put(action, (float) (s16(in) * 360 / 4096));
		}
	} else if (mode == 3) {
		int angle = s16(in) * 360 / 4096;
		track->twist = action->valueCount;
		track->twistCount = 2;
		ok = ok && put(action, 0.0f) && put(action, (float) angle);
	}
	return ok && !in->bad;
}

/* An .mtra motion, as ModelLoader2.parseAnimation reads it (its "bones" are the actions, its
 * "files" the bones). */
static Action *readAction(Reader *in)
{
	in->pos = 4;
	int actions = u16(in);
	int bones = u16(in);
	int matrixFrames = u16(in);
	u16(in);
	u16(in);
	int keyframes = u16(in);
	for (int i = 0; i < 4; i++)
		u16(in);
	int twSize = s32(in);
	if (in->bad || twSize < 0 || twSize > in->length)
		return NULL;
	Action *action = calloc(1, sizeof *action);
	if (!action)
		return NULL;
	action->kind = ACTION;
	action->actions = actions;
	action->bones = bones;
	action->capacity = twSize + keyframes * 6 + 16 * matrixFrames;
	action->frames = calloc((size_t) actions + 1, sizeof(int));
	action->tracks = calloc((size_t) actions * bones + 1, sizeof(Track));
	action->values = calloc((size_t) action->capacity + 1, sizeof(float));
	int ok = action->frames && action->tracks && action->values;
	for (int a = 0; a < actions && ok; a++) {
		action->frames[a] = u16(in);
		for (int b = 0; b < bones && ok; b++)
			ok = readTrack(in, action, &action->tracks[a * bones + b]);
		ok = ok && u8(in) == 1;
		for (int i = 0; i < 7 && ok; i++)
			ok = u8(in) == 0;
		ok = ok && !in->bad;
	}
	/* a trailer of at most 20 bytes ends the file */
	if (ok && in->length - in->pos <= 20)
		return action;
	freeRecord((Record *) action);
	return NULL;
}

JNIEXPORT jint JNICALL Java_com_nortedex_dojamodoki_graphics_NativeGlesLoader_LoadNativeTex(JNIEnv *env, jclass cls, jint width, jint height, jbyteArray src)
{
	Texture *texture = calloc(1, sizeof *texture);
	if (texture) {
		texture->kind = TEXTURE;
		texture->width = width;
		texture->height = height;
	}
	return keep(env, (Record *) texture);
}

JNIEXPORT jint JNICALL Java_com_nortedex_dojamodoki_graphics_NativeGlesLoader_LoadNativeFigure(JNIEnv *env, jclass cls, jbyteArray src)
{
	Reader in;
	if (!openReader(env, src, &in))
		return 0;
	Figure *figure = readFigure(&in);
	long pos = in.pos;
	free(in.data);
	if (!figure) {
		char message[64];
		snprintf(message, sizeof message, "mbac err at byte %ld", pos);
		fail(env, "java/lang/RuntimeException", message);
		return 0;
	}
	return keep(env, (Record *) figure);
}

JNIEXPORT jint JNICALL Java_com_nortedex_dojamodoki_graphics_NativeGlesLoader_LoadNativeAct(JNIEnv *env, jclass cls, jbyteArray src)
{
	Reader in;
	if (!openReader(env, src, &in))
		return 0;
	Action *action = readAction(&in);
	long pos = in.pos;
	free(in.data);
	if (!action) {
		char message[64];
		snprintf(message, sizeof message, "mtra err at byte %ld", pos);
		fail(env, "java/lang/RuntimeException", message);
		return 0;
	}
	return keep(env, (Record *) action);
}

JNIEXPORT jfloatArray JNICALL Java_com_nortedex_dojamodoki_graphics_NativeGlesLoader_GetNativeFigureAllBoneLocalMatrixDumps(JNIEnv *env, jclass cls, jint handle)
{
	Figure *figure = (Figure *) findRecord(handle, FIGURE);
	if (!figure) {
		fail(env, "java/lang/IllegalArgumentException", "no figure");
		return NULL;
	}
	jfloatArray result = (*env)->NewFloatArray(env, 16 * figure->count);
	if (result)
		(*env)->SetFloatArrayRegion(env, result, 0, 16 * figure->count, figure->locals);
	return result;
}

JNIEXPORT jintArray JNICALL Java_com_nortedex_dojamodoki_graphics_NativeGlesLoader_GetNativeFigureAllBoneParentIndexs(JNIEnv *env, jclass cls, jint handle)
{
	Figure *figure = (Figure *) findRecord(handle, FIGURE);
	if (!figure) {
		fail(env, "java/lang/IllegalArgumentException", "no figure");
		return NULL;
	}
	jintArray result = (*env)->NewIntArray(env, figure->count);
	if (result)
		(*env)->SetIntArrayRegion(env, result, 0, figure->count, figure->parents);
	return result;
}

/* Frame counts in 16.16 fixed point, as SkinnedModel.getCountAt gives them. */
JNIEXPORT jintArray JNICALL Java_com_nortedex_dojamodoki_graphics_NativeGlesLoader_GetNativeActFrames(JNIEnv *env, jclass cls, jint handle)
{
	Action *action = (Action *) findRecord(handle, ACTION);
	if (!action) {
		fail(env, "java/lang/IllegalArgumentException", "no action table");
		return NULL;
	}
	jintArray result = (*env)->NewIntArray(env, action->actions);
	for (int a = 0; result && a < action->actions; a++) {
		jint frames = (jint) ((unsigned) action->frames[a] << 16);
		(*env)->SetIntArrayRegion(env, result, a, 1, &frames);
	}
	return result;
}

/* A .d4d file, walked as D4dLoader.readFile walks it: a pack section (type 1) gives its model,
 * texture and motion sources as byte[][]; a scene (type 0 sections only) gives an Integer handle of
 * a group mesh. */
JNIEXPORT jobject JNICALL Java_com_nortedex_dojamodoki_graphics_NativeGlesLoader_LoadD4dData(JNIEnv *env, jclass cls, jbyteArray src)
{
	Reader in;
	if (!openReader(env, src, &in))
		return NULL;
	jobject result = NULL;
	const char *error = NULL;
	if (u16(&in) != 0x3444)
		error = "NotD4dFile";
	u16(&in);
	s32(&in);
	int objects = u16(&in) + 2;
	for (int i = 2; i < objects && !error && !in.bad; ) {
		int type = u8(&in);
		if (type == 0) {
			s32(&in);
			int dataLength = s32(&in);
			while (dataLength > 0 && !in.bad) {
				u8(&in);
				int size = s32(&in);
				if (size < 0 || size > in.length - in.pos)
					in.bad = 1;
				else
					in.pos += size;
				dataLength -= size + 1 + 4;
				i++;
			}
			s32(&in);
		} else if (type == 1) {
			u8(&in);
			int count = s32(&in);
			s32(&in);
			if (count < 0 || count > in.length) {
				in.bad = 1;
				break;
			}
			long *starts = calloc((size_t) count + 1, sizeof(long));
			int *sizes = calloc((size_t) count + 1, sizeof(int));
			int parts = 0;
			if (!starts || !sizes)
				in.bad = 1;
			for (int k = 0; k < count && !in.bad; k++) {
				int size = u16(&in);
				u8(&in);
				int typeId = u8(&in);
				if (typeId == 0xFE) {
					in.pos += 6;
					size -= 6;
				} else if (typeId != 0xFD && typeId != 0xFF) {
					continue;
				}
				if (size < 0 || in.pos > in.length || size > in.length - in.pos) {
					in.bad = 1;
					break;
				}
				starts[parts] = in.pos;
				sizes[parts++] = size;
				in.pos += size;
			}
			if (!in.bad) {
				result = (*env)->NewObjectArray(env, parts, (*env)->FindClass(env, "[B"), NULL);
				for (int k = 0; result && k < parts; k++) {
					jbyteArray part = (*env)->NewByteArray(env, sizes[k]);
					if (!part) {
						result = NULL;
						break;
					}
					(*env)->SetByteArrayRegion(env, part, 0, sizes[k], (jbyte *) in.data + starts[k]);
					(*env)->SetObjectArrayElement(env, result, k, part);
					(*env)->DeleteLocalRef(env, part);
				}
			}
			free(starts);
			free(sizes);
			break;
		} else {
			error = "CompressedData is unsuported";
		}
	}
	free(in.data);
	if (error || in.bad) {
		fail(env, "java/lang/RuntimeException", error ? error : "d4d err");
		return NULL;
	}
	if (result || (*env)->ExceptionCheck(env))
		return result;
	Record *mesh = calloc(1, sizeof *mesh);
	if (mesh)
		mesh->kind = GROUP_MESH;
	jint handle = keep(env, mesh);
	if (!handle)
		return NULL;
	jclass integer = (*env)->FindClass(env, "java/lang/Integer");
	return (*env)->CallStaticObjectMethod(env, integer, (*env)->GetStaticMethodID(env, integer, "valueOf", "(I)Ljava/lang/Integer;"), handle);
}

JNIEXPORT jint JNICALL Java_com_nortedex_dojamodoki_graphics_NativeGlesGraphics_NativeInit(JNIEnv *env, jclass cls)
{
	Record *context = calloc(1, sizeof *context);
	if (context)
		context->kind = CONTEXT;
	return keep(env, context);
}

JNIEXPORT void JNICALL Java_com_nortedex_dojamodoki_graphics_NativeGlesGraphics_RenderFigure(JNIEnv *env, jclass cls, jint context, jint figure, jfloatArray matrix,
		jintArray textures, jint action, jint actionIndex, jfloat depth, jint blend, jfloat scale, jfloatArray view)
{
}

JNIEXPORT void JNICALL Java_com_nortedex_dojamodoki_graphics_NativeGlesGraphics_RenderD4d(JNIEnv *env, jclass cls, jint context, jfloatArray camera, jint mesh, jfloatArray matrix,
		jfloat layer, jint frame, jfloat scale)
{
}

JNIEXPORT void JNICALL Java_com_nortedex_dojamodoki_graphics_NativeGlesGraphics_RenderTexture(JNIEnv *env, jclass cls, jint texture, jint a, jfloatArray matrix, jint x, jint y,
		jint w, jint h, jint v, jfloat v1, jint v2, jint v3, jint flag)
{
}

/* a = a * b, 4 x 4 row-major, summed in MatrixMath.multiply's order */
static void multiply(float *a, const float *b)
{
	float r[16];
	for (int row = 0; row < 4; row++)
		for (int col = 0; col < 4; col++)
			r[row * 4 + col] = a[row * 4] * b[col] + a[row * 4 + 1] * b[4 + col] + a[row * 4 + 2] * b[8 + col] + a[row * 4 + 3] * b[12 + col];
	memcpy(a, r, sizeof r);
}

/* MeshRenderer.searchKeyframe */
static float searchKey(int width, const float *keys, int offset, int count, float time)
{
	if (time < keys[offset])
		return offset;
	int start = offset, end = offset + count - width;
	while (start + width <= end) {
		int middle = (int) ((unsigned) ((start - offset + end - offset) / width) >> 1) * width + offset;
		float left = keys[middle], right = keys[middle + width];
		if (time < left)
			end = middle;
		else if (time >= right)
			start = middle + width;
		else
			return middle + (time - left) / (right - left);
	}
	return offset + count - width;
}

/* MeshRenderer.interpolateKeyframes; 0 where the Java arrays would be indexed out of bounds */
static int interpolate(float *out, int width, const Action *action, int offset, int count, float time)
{
	const float *keys = action->values;
	if (offset < 0 || offset >= action->capacity)
		return 0;
	float at = searchKey(width, keys, offset, count, time);
	int first = (int) at;
	float fraction = at - first;
	if (first < 0 || first + (fraction == 0 ? width : 2 * width) > action->capacity)
		return 0;
	for (int i = 0; i < width; i++)
		out[i] = fraction == 0 ? keys[first + i] : keys[first + i] * (1 - fraction) + keys[first + width + i] * fraction;
	return 1;
}

/* MathUtil: degrees, computed in double and rounded to float */
static const float DEG = (float) (3.14159265358979323846 / 180.0);

static float sinDeg(float degrees)
{
	return (float) sin(degrees * DEG);
}

static float cosDeg(float degrees)
{
	return (float) cos(degrees * DEG);
}

/* SkinnedModel.applyBone: multiplies m by the bone's transform in the action at frame rate */
static int applyBone(float *m, const Action *action, int slot, float rate, int bone)
{
	const Track *t = &action->tracks[slot * action->bones + bone];
	if (t->mode == 1)
		return 1;
	if (t->mode == 0) {
		if (t->matrix + 16 > action->capacity)
			return 0;
		multiply(m, action->values + t->matrix);
		return 1;
	}
	float rotation[4], translation[4] = { 0, 0, 0, 0 }, scale[4], twistKey[2];
	if (!interpolate(rotation, 4, action, t->turn, t->turnCount, rate))
		return 0;
	if (t->moveCount > 0 && !interpolate(translation, 4, action, t->move, t->moveCount, rate))
		return 0;
	int scaled = t->scaleCount > 0;
	if (scaled && !interpolate(scale, 4, action, t->scale, t->scaleCount, rate))
		return 0;
	float twist = 0.0f;
	if (t->twistCount > 0) {
		if (!interpolate(twistKey, 2, action, t->twist, t->twistCount, rate))
			return 0;
		twist = twistKey[1];
	}
	float length = (float) sqrt(rotation[1] * rotation[1] + rotation[2] * rotation[2] + rotation[3] * rotation[3]);
	float planarLength = (float) sqrt(rotation[1] * rotation[1] + rotation[2] * rotation[2]);
	if (!(length > 0.0f))
		return 1;
	float axisX = -rotation[2] / planarLength;
	float axisY = rotation[1] / planarLength;
	float tilt = planarLength == 0.0f ? 0.0f : (float) asin(rotation[3] / length) / DEG;
	float cosTilt = cosDeg(tilt);
	float sinTilt = sinDeg(tilt);
	float axisXY = axisX * axisY;
	float oneMinusCos = 1.0f - cosTilt;
	float m00 = axisX * axisX * oneMinusCos + cosTilt, m01 = axisXY * oneMinusCos, m02 = axisY * sinTilt;
	float m10 = axisXY * oneMinusCos, m11 = axisY * axisY * oneMinusCos + cosTilt, m12 = -axisX * sinTilt;
	float m20 = -axisY * sinTilt, m21 = sinTilt * axisX;
	if (tilt == 0.0f) {
		m10 = m21 = m12 = m20 = m01 = m02 = 0.0f;
		m11 = m00 = 1.0f;
		cosTilt = 1.0f;
	}
	float c0x = m00, c0y = m10, c0z = m20, c1x = m01, c1y = m11, c1z = m21;
	if (twist != 0.0f) {
		float cosTwist = cosDeg(twist), sinTwist = sinDeg(twist);
		c0x = m00 * cosTwist + m01 * sinTwist;
		c1x = m01 * cosTwist + -sinTwist * m00;
		c0y = m10 * cosTwist + m11 * sinTwist;
		c1y = m11 * cosTwist + -sinTwist * m10;
		c0z = m20 * cosTwist + m21 * sinTwist;
		c1z = m21 * cosTwist + -sinTwist * m20;
	}
	float s0 = scaled ? scale[1] : 1.0f, s1 = scaled ? scale[2] : 1.0f, s2 = scaled ? scale[3] : 1.0f;
	float b[16] = {
		c0x * s0, c1x * s1, m02 * s2, translation[1],
		c0y * s0, c1y * s1, m12 * s2, translation[2],
		c0z * s0, c1z * s1, cosTilt * s2, translation[3],
		0.0f, 0.0f, 0.0f, 1.0f };
	multiply(m, b);
	return 1;
}

/* Arguments as BoneSetup.applyPose passes them: bone count, the world matrices to fill (16 floats a
 * bone), parent indexes, local matrices, the action table handle, the action, the frame in 16.16
 * fixed point, the root matrix. Each bone: its parent's world matrix (the root for a root bone)
 * times its local matrix times its pose in the action at the whole frame, as
 * SkinnedModel.applyBones computes it. */
JNIEXPORT void JNICALL Java_com_nortedex_dojamodoki_graphics_NativeGlesGraphics_CalcAllBoneMatrix(JNIEnv *env, jclass cls, jint count, jfloatArray worldPose,
		jintArray parents, jfloatArray localPose, jint actionHandle, jint slot, jfloat frame, jfloatArray root)
{
	const Action *action = (const Action *) findRecord(actionHandle, ACTION);
	if (!action) {
		fail(env, "java/lang/IllegalArgumentException", "no action table");
		return;
	}
	jsize worldLength = (*env)->GetArrayLength(env, worldPose);
	if (count < 0 || worldLength < 16L * count || (*env)->GetArrayLength(env, parents) < count || (*env)->GetArrayLength(env, localPose) < 16L * count
			|| (*env)->GetArrayLength(env, root) < 16 || slot < 0 || (count > 0 && (slot >= action->actions || count > action->bones))) {
		fail(env, "java/lang/ArrayIndexOutOfBoundsException", "CalcAllBoneMatrix");
		return;
	}
	float rate = (float) ((int) frame / 65536);
	float *world = malloc((worldLength + 1) * sizeof(float));
	int *parent = malloc((count + 1) * sizeof(int));
	float *local = malloc((16 * (size_t) count + 1) * sizeof(float));
	float top[16];
	int ok = world && parent && local;
	if (ok) {
		(*env)->GetFloatArrayRegion(env, worldPose, 0, worldLength, world);
		(*env)->GetIntArrayRegion(env, parents, 0, count, parent);
		(*env)->GetFloatArrayRegion(env, localPose, 0, 16 * count, local);
		(*env)->GetFloatArrayRegion(env, root, 0, 16, top);
	}
	for (int bone = 0; bone < count && ok; bone++) {
		float m[16];
		if (parent[bone] >= 0 && 16L * parent[bone] + 16 > worldLength)
			ok = 0;
		else
			memcpy(m, parent[bone] >= 0 ? world + 16 * parent[bone] : top, sizeof m);
		if (ok) {
			multiply(m, local + 16 * bone);
			ok = applyBone(m, action, slot, rate, bone);
			memcpy(world + 16 * bone, m, sizeof m);
		}
	}
	if (ok)
		(*env)->SetFloatArrayRegion(env, worldPose, 0, 16 * count, world);
	else
		fail(env, world && parent && local ? "java/lang/ArrayIndexOutOfBoundsException" : "java/lang/OutOfMemoryError", "CalcAllBoneMatrix");
	free(world);
	free(parent);
	free(local);
}

JNIEXPORT void JNICALL Java_com_nortedex_dojamodoki_graphics_NativeGlesActionTable_native_1delete(JNIEnv *env, jobject self, jint handle)
{
	deleteHandle(handle);
}

JNIEXPORT void JNICALL Java_com_nortedex_dojamodoki_graphics_NativeGlesFigure_native_1delete(JNIEnv *env, jobject self, jint handle)
{
	deleteHandle(handle);
}

JNIEXPORT void JNICALL Java_com_nortedex_dojamodoki_graphics_NativeGlesGroupMesh_native_1delete(JNIEnv *env, jobject self, jint handle)
{
	deleteHandle(handle);
}

JNIEXPORT void JNICALL Java_com_nortedex_dojamodoki_graphics_NativeGlesTexture_native_1delete(JNIEnv *env, jobject self, jint handle)
{
	deleteHandle(handle);
}
