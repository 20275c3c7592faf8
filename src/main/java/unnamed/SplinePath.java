package unnamed;

/**
 * Cubic Hermite spline through a list of control points, evaluated by
 * distance along the path. Also keeps a small set of slots that track
 * positions on the path.
 */
public final class SplinePath {

    // Scratch vectors shared by the spline routines to avoid allocation
    private static int[] workT1 = new int[3];
    private static int[] workP0 = new int[3];
    private static int[] workP1 = new int[3];
    private static int[] workT0 = new int[3];
    private static int[] workA = new int[3];
    private static int[] workB = new int[3];

    // Spline data arrays (contiguous, indexed by point number, stride 3 for x,y,z)
    private int[] controlPx;    // Control point coordinates
    private int[] tangents;     // Tangent vectors (unit)
    private int[] centripetals; // Tangents scaled by the following segment length

    // Segment lengths and parametric distances
    private int[] segmentLengths;
    private int[] segmentLengthsInv;
    private int[] paramDistances;  // Accumulated parametric distance at each point

    // Point metadata
    private byte[] pointFlags1;
    private byte[] pointFlags2;
    private byte[] pointFlags3;

    // Path properties
    private int totalParamLength;  // Total parametric distance
    private int pointCount;

    // Slots tracking positions along the path
    private int[] resolvedPositions = new int[30];   // Cached segment index of each slot
    private int[] targetPositions = new int[30];     // Parametric position of each slot
    private int[][] sourcePos = new int[30][3];      // Evaluated position of each slot
    private int[][] targetPos = new int[30][3];      // Evaluated tangent of each slot
    private int[][] cameraData = new int[30][3];
    private byte[] dirtyFlags = new byte[30];         // Dirty flags
    private int arraySize;

    public SplinePath() {
        clear();
    }

    /**
     * Initialize control arrays
     */
    public final void clear() {
        int maxPoints = 1500;
        controlPx = new int[maxPoints];
        tangents = new int[maxPoints];
        centripetals = new int[maxPoints];
        segmentLengths = new int[maxPoints / 3];
        segmentLengthsInv = new int[maxPoints / 3];
        paramDistances = new int[maxPoints / 3];
        pointFlags1 = new byte[maxPoints / 3];
        pointFlags2 = new byte[maxPoints / 3];
        pointFlags3 = new byte[maxPoints / 3];
        pointCount = 0;
    }

    /**
     * Add a control point and compute segment
     */
    public final void addPoint(int x, int y, int z, int flag1, int flag2, int flag3) {
        int[] points = this.controlPx;
        int[] segLen = this.segmentLengths;
        int[] segLenInv = this.segmentLengthsInv;

        if (pointCount == 0) {
            totalParamLength = 0;
        } else {
            // Compute segment from previous point
            int prevIdx = pointCount - 1;
            int prevX = points[prevIdx * 3];
            int prevY = points[prevIdx * 3 + 1];
            int prevZ = points[prevIdx * 3 + 2];

            int[] diff = workT1;
            diff[0] = prevX - x;
            diff[1] = prevY - y;
            diff[2] = prevZ - z;

            int lengthSq = FixedMath.squaredLength(diff);
            int length = FixedMath.sqrt(lengthSq);

            segLen[prevIdx] = length;
            segLenInv[prevIdx] = FixedMath.div(65536, length);

            totalParamLength += length;
        }

        int idx = pointCount * 3;
        points[idx] = x;
        points[idx + 1] = y;
        points[idx + 2] = z;

        pointFlags1[pointCount] = (byte)flag1;
        pointFlags2[pointCount] = (byte)flag2;
        pointFlags3[pointCount] = (byte)flag3;
        paramDistances[pointCount] = totalParamLength;

        pointCount++;
    }

    /**
     * Computes unit tangents at the control points, optionally reversing
     * the path first and closing it into a loop, then scales them by the
     * following segment length for evaluation.
     */
    public final void smooth(boolean cyclic, boolean reverseDir) {
        int[] points = this.controlPx;
        int[] tangents = this.tangents;
        int[] centripetals = this.centripetals;

        if (reverseDir) {
            // Reverse the path direction
            for (int i = 0; i < pointCount; i++) {
                int j = pointCount - (i + 1);
                if (i >= j) break;

                // Swap segment lengths
                int temp = segmentLengths[i];
                segmentLengths[i] = segmentLengths[j];
                segmentLengths[j] = temp;

                temp = segmentLengthsInv[i];
                segmentLengthsInv[i] = segmentLengthsInv[j];
                segmentLengthsInv[j] = temp;

                // Swap points
                int tx = points[i * 3];
                int ty = points[i * 3 + 1];
                int tz = points[i * 3 + 2];
                points[i * 3] = points[j * 3];
                points[i * 3 + 1] = points[j * 3 + 1];
                points[i * 3 + 2] = points[j * 3 + 2];
                points[j * 3] = tx;
                points[j * 3 + 1] = ty;
                points[j * 3 + 2] = tz;

                // Swap flags
                byte tb = pointFlags1[i];
                pointFlags1[i] = pointFlags1[j];
                pointFlags1[j] = tb;

                tb = pointFlags2[i];
                pointFlags2[i] = pointFlags2[j];
                pointFlags2[j] = tb;

                tb = pointFlags3[i];
                pointFlags3[i] = pointFlags3[j];
                pointFlags3[j] = tb;

                // Update parametric distances
                int td = paramDistances[i];
                paramDistances[i] = totalParamLength - paramDistances[j];
                paramDistances[j] = totalParamLength - td;
            }

            // Shift segments after reversal
            byte t = pointFlags1[0];
            for (int i = 1; i < pointCount; i++) {
                segmentLengths[i - 1] = segmentLengths[i];
                segmentLengthsInv[i - 1] = segmentLengthsInv[i];
                pointFlags1[i - 1] = pointFlags1[i];
            }
            pointFlags1[pointCount - 1] = t;
        }

        // Work arrays
        int[] dirNext = workT1;   // Direction to next point
        int[] dirPrev = workP0;   // Direction from previous point
        int[] tangentVec = workP1;

        // Start from point 1, done when we wrap around to 1
        int i = 1;
        do {
            int nextIdx = (i + 1) % pointCount;
            int prevIdx = (i - 1 + pointCount) % pointCount;

            int curX = points[i * 3];
            int curY = points[i * 3 + 1];
            int curZ = points[i * 3 + 2];

            int nextX = points[nextIdx * 3];
            int nextY = points[nextIdx * 3 + 1];
            int nextZ = points[nextIdx * 3 + 2];

            int prevX = points[prevIdx * 3];
            int prevY = points[prevIdx * 3 + 1];
            int prevZ = points[prevIdx * 3 + 2];

            // Direction to next point
            if (!cyclic && i == pointCount - 1) {
                dirNext[0] = 0;
                dirNext[1] = 0;
                dirNext[2] = 0;
            } else {
                dirNext[0] = nextX - curX;
                dirNext[1] = nextY - curY;
                dirNext[2] = nextZ - curZ;
                FixedMath.normalize(dirNext);
            }

            // Direction from previous point
            if (!cyclic && i == 0) {
                dirPrev[0] = 0;
                dirPrev[1] = 0;
                dirPrev[2] = 0;
            } else {
                dirPrev[0] = prevX - curX;
                dirPrev[1] = prevY - curY;
                dirPrev[2] = prevZ - curZ;
                FixedMath.normalize(dirPrev);
            }

            // Tangent is average of incoming and outgoing directions
            tangentVec[0] = dirNext[0] - dirPrev[0];
            tangentVec[1] = dirNext[1] - dirPrev[1];
            tangentVec[2] = dirNext[2] - dirPrev[2];
            FixedMath.normalize(tangentVec);

            int offset = i * 3;
            tangents[offset] = tangentVec[0];
            tangents[offset + 1] = tangentVec[1];
            tangents[offset + 2] = tangentVec[2];
        } while ((i = (i + 1) % pointCount) != 1);

        // For cyclic paths, we need to include the last segment
        if (cyclic) {
            int lastIdx = pointCount - 1;
            int lastX = points[lastIdx * 3];
            int lastY = points[lastIdx * 3 + 1];
            int lastZ = points[lastIdx * 3 + 2];

            dirNext[0] = points[0] - lastX;
            dirNext[1] = points[1] - lastY;
            dirNext[2] = points[2] - lastZ;

            int length = FixedMath.sqrt(FixedMath.squaredLength(dirNext));

            segmentLengths[lastIdx] = length;
            segmentLengthsInv[lastIdx] = FixedMath.div(65536, length);
            totalParamLength += length;
        }

        // Precompute centripetals (scaled tangents)
        for (int p = 0; p < pointCount; p++) {
            int cpOffset = p * 3;
            int dt = segmentLengths[p];
            centripetals[cpOffset] = FixedMath.mul(tangents[cpOffset], dt);
            centripetals[cpOffset + 1] = FixedMath.mul(tangents[cpOffset + 1], dt);
            centripetals[cpOffset + 2] = FixedMath.mul(tangents[cpOffset + 2], dt);
        }
    }

    /**
     * Get total parametric path length
     */
    public final int getTotalLength() {
        return totalParamLength;
    }

    public final int getPointCount() {
        return pointCount;
    }

    /**
     * Get parametric distance at control point
     */
    public final int getDistance(int pointIdx) {
        return paramDistances[pointIdx];
    }

    /**
     * Find point by flag3 value
     */
    public final int findDistanceByLevel(int targetFlag) {
        for (int i = 0; i < pointCount; i++) {
            if (pointFlags3[i] == targetFlag) {
                return paramDistances[i];
            }
        }
        return 0;
    }

    public final int getPointType(int pointIdx) {
        return pointFlags1[pointIdx];
    }

    public final int getPointFlag(int pointIdx) {
        return pointFlags2[pointIdx];
    }

    public final int getPointLevel(int pointIdx) {
        return pointFlags3[pointIdx];
    }

    /**
     * Allocate a new tracking slot
     */
    public final int addSlot() {
        int idx = arraySize++;

        resolvedPositions[idx] = 0;
        targetPositions[idx] = 0;

        sourcePos[idx][0] = 0;
        sourcePos[idx][1] = 0;
        sourcePos[idx][2] = 0;

        targetPos[idx][0] = 0;
        targetPos[idx][1] = 0;
        targetPos[idx][2] = 0;

        cameraData[idx][0] = 0;
        cameraData[idx][1] = 0;
        cameraData[idx][2] = 0;

        dirtyFlags[idx] = 1;

        return idx;
    }

    /**
     * Get segment index of the slot's position (after spline evaluation)
     */
    public final int getResolvedPos(int idx) {
        resolveSlot(idx);
        return resolvedPositions[idx];
    }

    /**
     * Set target parametric position
     */
    public final void setTarget(int idx, int distance) {
        distance = wrapPos(distance);
        if (targetPositions[idx] != distance) {
            targetPositions[idx] = distance;
            dirtyFlags[idx] |= 1;
        }
    }

    public final int wrapPos(int distance) {
        if (distance > totalParamLength) distance -= totalParamLength;
        if (distance < 0) distance += totalParamLength;
        return distance;
    }

    public final int getTarget(int idx) {
        return targetPositions[idx];
    }

    /**
     * Get evaluated position of the slot
     */
    public final int[] getSlotPoint(int idx) {
        resolveSlot(idx);
        return sourcePos[idx];
    }

    /**
     * Get evaluated tangent of the slot
     */
    public final int[] getSlotTangent(int idx) {
        resolveSlot(idx);
        return targetPos[idx];
    }

    /**
     * Compute signed delta between two slots (accounting for wrap-around)
     */
    public final int signedDelta(int idx1, int idx2) {
        int val1 = targetPositions[idx1];
        int val2 = targetPositions[idx2];
        int delta = val2 - val1;

        // Handle wrap-around for cyclic paths
        if (delta > (totalParamLength >> 1)) {
            delta -= totalParamLength;
        } else if (delta < (-totalParamLength >> 1)) {
            delta += totalParamLength;
        }

        return delta;
    }

    public final int wrappedDelta(int current, int target) {
        int delta = target - current;
        if (delta > (totalParamLength >> 1)) {
            delta -= totalParamLength;
        } else if (delta < (-totalParamLength >> 1)) {
            delta += totalParamLength;
        }
        return delta;
    }

    /**
     * Advance target position
     */
    public final void advanceTarget(int idx, int delta) {
        int newTarget = targetPositions[idx] + delta;
        setTarget(idx, newTarget);
    }

    /**
     * Resolve slot (evaluate spline if dirty)
     */
    private void resolveSlot(int idx) {
        if ((dirtyFlags[idx] & 1) != 0) {
            resolvedPositions[idx] = evaluate(targetPositions[idx],
                sourcePos[idx], targetPos[idx], null);
            dirtyFlags[idx] &= ~1;
        }
    }

    /**
     * Find parametric position closest to world point.
     * Output: [0] = lateral distance, [1] = parametric position
     */
    public final void findParamByPoint(int[] output, int targetX, int targetZ, int searchStartLevel, boolean searchBackward) {
        int totalLevels = pointFlags3[pointCount - 1] + 1;

        // Determine search range based on flags
        int searchEndLevel;
        if (searchBackward) {
            searchEndLevel = searchStartLevel - 1;
            if (searchEndLevel < 0) searchEndLevel = totalLevels - 1;
        } else {
            searchEndLevel = searchStartLevel + 1;
            if (searchEndLevel >= totalLevels) searchEndLevel -= totalLevels;
        }

        int startParam = findDistanceByLevel(searchStartLevel);
        int endParam = findDistanceByLevel(searchEndLevel);
        if (endParam == 0) {
            endParam = totalParamLength;
        }

        int[] startPoint = workA;
        int[] endPoint = workB;

        // Binary search for closest point
        while (true) {
            evaluate(startParam, startPoint, null, null);
            evaluate(endParam, endPoint, null, null);

            int angleStart = FixedMath.magnitude(startPoint[0] - targetX, startPoint[2] - targetZ);
            int angleEnd = FixedMath.magnitude(endPoint[0] - targetX, endPoint[2] - targetZ);

            int midParam = (endParam + startParam) >> 1;
            if (angleStart < angleEnd) {
                endParam = midParam;
            } else {
                startParam = midParam;
            }

            if (Math.abs(startParam - endParam) <= 65) {
                midParam = (endParam + startParam) >> 1;
                output[1] = midParam;
                break;
            }
        }

        // Calculate signed lateral distance
        evaluate(output[1], startPoint, endPoint, null);
        int dx = startPoint[0] - targetX;
        int dz = startPoint[2] - targetZ;
        int lateralDistance = FixedMath.magnitude(dx, dz);

        // Sign based on cross product with tangent
        int cross = FixedMath.mul(dx, endPoint[2]) - FixedMath.mul(dz, endPoint[0]);
        if (cross < 0) lateralDistance = -lateralDistance;

        output[0] = lateralDistance;
    }

    /**
     * Find segment index for parametric position
     */
    public final int segmentAt(int distance) {
        int[] segLen = this.segmentLengths;
        int count = this.pointCount;
        int segIdx = 0;
        int accumulated = 0;

        while (accumulated + segLen[segIdx] < distance) {
            accumulated += segLen[segIdx];
            segIdx++;
            if (segIdx == count) segIdx = 0;
        }

        return segIdx;
    }

    /**
     * Get control point position
     */
    public final void getPoint(int idx, int[] output) {
        int offset = idx * 3;
        System.arraycopy(controlPx, offset, output, 0, 3);
    }

    /**
     * Evaluate spline at parametric position using cubic Hermite
     * interpolation between the two control points of the segment.
     *
     * @param distance Parametric distance along spline
     * @param outPos Output position (nullable)
     * @param outTan Output tangent (nullable)
     * @return Segment index
     */
    public final int evaluate(int distance, int[] outPos, int[] outTan, int[] debugMatrix) {
        // Find segment containing this distance
        int segIdx = segmentAt(distance);
        int nextIdx = segIdx + 1;
        if (nextIdx >= pointCount) nextIdx = 0;

        int offset0 = segIdx * 3;
        int offset1 = nextIdx * 3;

        // Compute local parameter t (0 to 1 within segment)
        int segStartParam = paramDistances[segIdx];
        int localParam = distance - segStartParam;
        int t = FixedMath.mul(localParam, segmentLengthsInv[segIdx]);

        int[] tangents = this.tangents;
        int[] tan1 = workT1;
        int[] p0 = workP0;
        int[] p1 = workP1;
        int[] tan0 = workT0;

        int dt = segmentLengths[segIdx];

        // Tangent at the end point, scaled by this segment's length
        tan1[0] = FixedMath.mul(tangents[offset1], dt);
        tan1[1] = FixedMath.mul(tangents[offset1 + 1], dt);
        tan1[2] = FixedMath.mul(tangents[offset1 + 2], dt);

        System.arraycopy(controlPx, offset1, p1, 0, 3);
        System.arraycopy(controlPx, offset0, p0, 0, 3);
        System.arraycopy(centripetals, offset0, tan0, 0, 3);

        long tSq = FixedMath.mul(t, t);
        long tCub = FixedMath.mul(t, (int)tSq);

        // Evaluate position if requested
        if (outPos != null) {
            // a = 2*p0 - 2*p1 + m0 + m1
            int ax = (p0[0] << 1) + p1[0] * -2 + tan0[0] + tan1[0];
            int ay = (p0[1] << 1) + p1[1] * -2 + tan0[1] + tan1[1];
            int az = (p0[2] << 1) + p1[2] * -2 + tan0[2] + tan1[2];

            // b = -3*p0 + 3*p1 - 2*m0 - m1
            int bx = p0[0] * -3 + p1[0] * 3 + tan0[0] * -2 - tan1[0];
            int by = p0[1] * -3 + p1[1] * 3 + tan0[1] * -2 - tan1[1];
            int bz = p0[2] * -3 + p1[2] * 3 + tan0[2] * -2 - tan1[2];

            // Position = p0 + t*(m0 + t*(b + t*a))
            outPos[0] = (int)((tCub * ax + tSq * bx + ((long)t) * tan0[0]) >> 16) + p0[0];
            outPos[1] = (int)((tCub * ay + tSq * by + ((long)t) * tan0[1]) >> 16) + p0[1];
            outPos[2] = (int)((tCub * az + tSq * bz + ((long)t) * tan0[2]) >> 16) + p0[2];
        }

        // Evaluate tangent if requested
        if (outTan != null) {
            // 3*a and 2*b from the position coefficients
            int ax = p0[0] * 6 + p1[0] * -6 + tan0[0] * 3 + tan1[0] * 3;
            int ay = p0[1] * 6 + p1[1] * -6 + tan0[1] * 3 + tan1[1] * 3;
            int az = p0[2] * 6 + p1[2] * -6 + tan0[2] * 3 + tan1[2] * 3;

            int bx = p0[0] * -6 + p1[0] * 6 + tan0[0] * -4 + tan1[0] * -2;
            int by = p0[1] * -6 + p1[1] * 6 + tan0[1] * -4 + tan1[1] * -2;
            int bz = p0[2] * -6 + p1[2] * 6 + tan0[2] * -4 + tan1[2] * -2;

            // dp/dt = m0 + 2*t*b + 3*t^2*a
            outTan[0] = (int)((tSq * ax + ((long)t) * bx) >> 16) + tan0[0];
            outTan[1] = (int)((tSq * ay + ((long)t) * by) >> 16) + tan0[1];
            outTan[2] = (int)((tSq * az + ((long)t) * bz) >> 16) + tan0[2];
        }

        return segIdx;
    }
}
