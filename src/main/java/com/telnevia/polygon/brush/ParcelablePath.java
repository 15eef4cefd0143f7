/*
 * Wraps an Android Path so that each moveTo, lineTo, quadTo, transform, addCircle and float
 * addRect call is applied to the geometry and also logged as a verb byte plus its float arguments.
 * writeToParcel writes these logs as a verb count, the verbs, a float count and the floats. The
 * parcel constructor reads them back in that order and replays them onto a fresh Path. reset and
 * rewind empty the logs along with the geometry, so logging starts over each time.
 */
package com.telnevia.polygon.brush;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.renlenex.studio.NoProGuard;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A {@link Path} that records every operation applied to it (as verbs and their float arguments)
 * so that it can be written to and rebuilt from a {@link Parcel}.
 */
public class ParcelablePath extends Path implements Parcelable, NoProGuard
{
  /**
   * One code per logged call: 0 moveTo, 1 lineTo, 2 quadTo, 3 transform, 4 addCircle, 5 addRect.
   */
  private List<Byte> verbs = new ArrayList();

  /**
   * Arguments of all logged calls, flattened in call order; verbs 0 to 5 take 2, 2, 4, 9, 4 and 5
   * floats, which is how replay keeps its place.
   */
  private List<Float> points = new ArrayList();
  public static final Parcelable.Creator<ParcelablePath> CREATOR = new Parcelable.Creator()
  {
    public ParcelablePath createFromParcel(Parcel parcel)
    {
      return new ParcelablePath(parcel, (byte) 0);
    }

    public ParcelablePath[] newArray(int size)
    {
      return new ParcelablePath[size];
    }
  };

  /**
   * Package-visible entry used by CREATOR; the byte argument only selects this overload.
   */
  ParcelablePath(Parcel parcel, byte unused)
  {
    this(parcel);
  }

  private ParcelablePath(Parcel parcel)
  {
    Path path = new Path();
    int verbCount = parcel.readInt();
    for (int j = 0; j < verbCount; ++j)
    {
      this.verbs.add(Byte.valueOf(parcel.readByte()));
    }
    int pointCount = parcel.readInt();
    for (int k = 0; k < pointCount; ++k)
    {
      this.points.add(Float.valueOf(parcel.readFloat()));
    }

    // Replay the recorded operations onto a plain path
    Iterator<Byte> iterator = this.verbs.iterator();
    // index walks points in step with the verbs; e.g. verbs [0, 1] with points [1, 2, 3, 4] replay
    // as moveTo(1, 2) then lineTo(3, 4), leaving index at 4.
    int index = 0;
    while (iterator.hasNext())
    {
      switch (iterator.next().byteValue())
      {
      // Unknown verbs are skipped and index does not move.
      default:
        break;
      case 0:
        path.moveTo(this.points.get(index).floatValue(), this.points.get(index + 1).floatValue());
        index += 2;
        break;
      case 1:
        path.lineTo(this.points.get(index).floatValue(), this.points.get(index + 1).floatValue());
        index += 2;
        break;
      case 2:
        path.quadTo(this.points.get(index).floatValue(), this.points.get(index + 1).floatValue(), this.points.get(index + 2).floatValue(), this.points.get(index + 3).floatValue());
        index += 4;
        break;
      case 3:
        // The nine floats are the matrix values in the order Matrix.getValues gave them to
        // transform.
        Matrix matrix = new Matrix();
        float[] values = new float[9];
        for (int n = 0; n < 9; n++)
        {
          values[n] = this.points.get(index + n).floatValue();
        }
        matrix.setValues(values);
        path.transform(matrix);
        index += 9;
        break;
      case 4:
        // Direction is stored as 1.0 for CW and 2.0 otherwise; any value but 1.0 replays as CCW.
        Path.Direction circleDirection = Path.Direction.CCW;
        if (this.points.get(index + 3).floatValue() == 1.0F)
          circleDirection = Path.Direction.CW;
        path.addCircle(this.points.get(index).floatValue(), this.points.get(index + 1).floatValue(), this.points.get(index + 2).floatValue(), circleDirection);
        index += 4;
        break;
      case 5:
        RectF rect = new RectF(this.points.get(index), this.points.get(index + 1), this.points.get(index + 2), this.points.get(index + 3));
        Path.Direction rectDirection = Path.Direction.CCW;
        if (this.points.get(index + 4).floatValue() == 1.0F)
          rectDirection = Path.Direction.CW;
        path.addRect(rect, rectDirection);
        index += 5;
        break;
      }
    }
    set(path);
  }

  public ParcelablePath()
  {
    this.verbs = new ArrayList();
    this.points = new ArrayList();
  }

  /**
   * Geometry comes from the Path copy constructor and the lists are copied, so later calls on
   * either path leave the other's log unchanged.
   */
  public ParcelablePath(ParcelablePath path)
  {
    super(path);
    this.verbs = new ArrayList(path.verbs);
    this.points = new ArrayList(path.points);
  }

  public void transform(Matrix matrix)
  {
    super.transform(matrix);
    // A transform is logged as one step over everything drawn so far, so replaying it at the same
    // place reproduces the result.
    this.verbs.add(Byte.valueOf((byte) 3));
    float[] values = new float[9];
    matrix.getValues(values);
    int count = values.length;
    for (int j = 0; ; ++j)
    {
      if (j >= count)
        return;
      float value = values[j];
      this.points.add(Float.valueOf(value));
    }
  }

  public void addCircle(float x, float y, float radius, Path.Direction direction)
  {
    super.addCircle(x, y, radius, direction);
    this.verbs.add(Byte.valueOf((byte) 4));
    this.points.add(Float.valueOf(x));
    this.points.add(Float.valueOf(y));
    this.points.add(Float.valueOf(radius));
    this.points.add(Float.valueOf(direction == Path.Direction.CW ? 1.0F : 2.0F));
  }

  public void addRect(float left, float top, float right, float bottom, Path.Direction direction)
  {
    super.addRect(left, top, right, bottom, direction);
    this.verbs.add(Byte.valueOf((byte) 5));
    this.points.add(Float.valueOf(left));
    this.points.add(Float.valueOf(top));
    this.points.add(Float.valueOf(right));
    this.points.add(Float.valueOf(bottom));
    this.points.add(Float.valueOf(direction == Path.Direction.CW ? 1.0F : 2.0F));
  }

  public void reset()
  {
    super.reset();
    // Unlike rewind, which clears the lists in place, reset swaps in new ones; both leave the log
    // empty.
    this.verbs = new ArrayList();
    this.points = new ArrayList();
  }

  public void rewind()
  {
    super.rewind();
    this.verbs.clear();
    this.points.clear();
  }

  public void moveTo(float x, float y)
  {
    super.moveTo(x, y);
    this.verbs.add(Byte.valueOf((byte) 0));
    this.points.add(Float.valueOf(x));
    this.points.add(Float.valueOf(y));
  }

  public void lineTo(float x, float y)
  {
    super.lineTo(x, y);
    this.verbs.add(Byte.valueOf((byte) 1));
    this.points.add(Float.valueOf(x));
    this.points.add(Float.valueOf(y));
  }

  public void quadTo(float x1, float y1, float x2, float y2)
  {
    super.quadTo(x1, y1, x2, y2);
    this.verbs.add(Byte.valueOf((byte) 2));
    this.points.add(Float.valueOf(x1));
    this.points.add(Float.valueOf(y1));
    this.points.add(Float.valueOf(x2));
    this.points.add(Float.valueOf(y2));
  }

  public int describeContents()
  {
    return 0;
  }

  public void writeToParcel(Parcel parcel, int flags)
  {
    // Layout must match the parcel constructor's reads: int verb count, one byte per verb, int
    // float count, one float per argument.
    parcel.writeInt(this.verbs.size());
    for (Byte verb : this.verbs)
    {
      parcel.writeByte(verb.byteValue());
    }
    parcel.writeInt(this.points.size());
    for (Float point : this.points)
    {
      parcel.writeFloat(point.floatValue());
    }
  }
}
