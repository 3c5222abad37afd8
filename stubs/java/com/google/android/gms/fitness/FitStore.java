// Part of the stand-in for the Play services Fitness client classes: the in-process Google Fit
// store behind HistoryApi, SessionsApi and ConfigApi, written for this project.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.data.Value;
import com.google.android.gms.fitness.request.DataDeleteRequest;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.fitness.request.SessionReadRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Keeps copies, so a caller changing its objects after a write, or changing what it read, does not
 * change the store. All access is synchronized on this class.
 */
final class FitStore {
    private static final TimeUnit NS = TimeUnit.NANOSECONDS;

    private static final List<DataPoint> sDataPoints = new ArrayList<>();
    private static final List<Session> sSessions = new ArrayList<>();
    private static final HashMap<String, DataType> sDataTypes = new HashMap<>();

    private FitStore() {
    }

    static synchronized void reset() {
        sDataPoints.clear();
        sSessions.clear();
        sDataTypes.clear();
    }

    static boolean usable(GoogleApiClient client, Api<?> api) {
        return client != null && client.hasConnectedApi(api);
    }

    static Status success() {
        return new Status(0);
    }

    static Status notConnected() {
        return new Status(17, "client not connected to the Fitness API");
    }

    /**
     * Whether a point or session from start to end belongs to the range from..to. An instant
     * (start == end) belongs when it lies in the range, ends included. A span belongs when it
     * overlaps the range by more than a shared end point, so spans that only touch the range
     * edge are left out.
     */
    static boolean overlaps(long start, long end, long from, long to) {
        if (start == end) {
            return start >= from && start <= to;
        }
        return start < to && end > from;
    }

    static synchronized void insertData(DataSet dataSet) {
        for (DataPoint dataPoint : dataSet.getDataPoints()) {
            sDataPoints.add(copy(dataPoint, DataSet.create(dataSet.getDataSource())));
        }
    }

    static synchronized List<DataSet> readData(DataReadRequest request) {
        long from = request.getStartTime(NS);
        long to = request.getEndTime(NS);
        List<DataSet> result = new ArrayList<>();
        for (DataSource source : request.getDataSources()) {
            List<DataPoint> found = new ArrayList<>();
            for (DataPoint dataPoint : sDataPoints) {
                if (source.equals(dataPoint.getDataSource())
                        && overlaps(dataPoint.getStartTime(NS), dataPoint.getEndTime(NS), from, to)) {
                    found.add(dataPoint);
                }
            }
            Collections.sort(found, new Comparator<DataPoint>() {
                @Override
                public int compare(DataPoint lhs, DataPoint rhs) {
                    int c = Long.compare(lhs.getStartTime(NS), rhs.getStartTime(NS));
                    return c != 0 ? c : Long.compare(lhs.getEndTime(NS), rhs.getEndTime(NS));
                }
            });
            DataSet dataSet = DataSet.create(source);
            for (DataPoint dataPoint : found) {
                dataSet.add(copy(dataPoint, dataSet));
            }
            result.add(dataSet);
        }
        return result;
    }

    static synchronized void deleteData(DataDeleteRequest request) {
        long from = request.getStartTime(NS);
        long to = request.getEndTime(NS);
        if (request.deleteAllData()) {
            Iterator<DataPoint> it = sDataPoints.iterator();
            while (it.hasNext()) {
                DataPoint dataPoint = it.next();
                if (overlaps(dataPoint.getStartTime(NS), dataPoint.getEndTime(NS), from, to)) {
                    it.remove();
                }
            }
        }
        if (request.deleteAllSessions()) {
            Iterator<Session> it = sSessions.iterator();
            while (it.hasNext()) {
                Session session = it.next();
                if (overlaps(session.getStartTime(NS), session.getEndTime(NS), from, to)) {
                    it.remove();
                }
            }
        }
    }

    static synchronized void insertSession(SessionInsertRequest request) {
        // Sessions are immutable, so the request's own object can be kept.
        sSessions.add(request.getSession());
        for (DataSet dataSet : request.getDataSets()) {
            insertData(dataSet);
        }
    }

    static synchronized List<Session> readSessions(SessionReadRequest request) {
        long from = request.getStartTime(NS);
        long to = request.getEndTime(NS);
        List<Session> result = new ArrayList<>();
        for (Session session : sSessions) {
            if (overlaps(session.getStartTime(NS), session.getEndTime(NS), from, to)) {
                result.add(session);
            }
        }
        Collections.sort(result, new Comparator<Session>() {
            @Override
            public int compare(Session lhs, Session rhs) {
                return Long.compare(lhs.getStartTime(NS), rhs.getStartTime(NS));
            }
        });
        return result;
    }

    static synchronized DataType getDataType(String name) {
        return sDataTypes.get(name);
    }

    /**
     * The new or already stored type, or null when the name is taken with other fields.
     */
    static synchronized DataType createDataType(String name, List<Field> fields) {
        DataType existing = sDataTypes.get(name);
        if (existing != null) {
            return existing.getFields().equals(fields) ? existing : null;
        }
        DataType dataType = new DataType(name, fields);
        sDataTypes.put(name, dataType);
        return dataType;
    }

    /**
     * A new point of the target set's source with the same times and set values. It is not added.
     */
    private static DataPoint copy(DataPoint from, DataSet target) {
        DataPoint to = target.createDataPoint()
                .setTimeInterval(from.getStartTime(NS), from.getEndTime(NS), NS);
        for (Field field : from.getDataType().getFields()) {
            Value value = from.getValue(field);
            if (!value.isSet()) {
                continue;
            }
            switch (field.getFormat()) {
                case Field.FORMAT_INT32:
                    to.getValue(field).setInt(value.asInt());
                    break;
                case Field.FORMAT_FLOAT:
                    to.getValue(field).setFloat(value.asFloat());
                    break;
                default:
                    to.getValue(field).setString(value.asString());
                    break;
            }
        }
        return to;
    }
}
