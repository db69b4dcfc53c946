// Stand-in for the warehouse server the app talks to (data/remote/ApiService.kt): its in-memory
// data (seeded from the classpath resource /warehouse-data.json) and the operations behind each
// endpoint. Answers are built as maps whose keys are the field names of the app's data classes in
// data/model/. Not thread-safe on its own; WarehouseServerStub calls it under one lock.
package cn.obvonex.fabric.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Keeps the seeded companies, users, warehouses, products, rolls, sales orders and inbound and
 * outbound documents in memory. Methods given a User look records up only within that user's
 * company and throw ApiError when one is missing; they answer with nested LinkedHashMaps built by
 * obj, and page cuts lists into pages. A roll counts as held while a line of an order not yet
 * fully picked allocates or has picked it. A final pick or an out order marks rolls delivered, and
 * a transfer moves rolls to another warehouse. New records take ids counting up from one past the
 * largest seeded order or document id.
 */
final class WarehouseData {

    static final String PICK_PENDING = "待配货";
    static final String PICK_PICKING = "配货中";
    static final String PICK_DONE = "已配货";
    static final String ORDER_WAITING = "待发货";
    static final String ORDER_SHIPPED = "已发货";
    static final String DOC_IN = "已入库";
    static final String DOC_OUT = "已出库";

    // ---- seed shapes: field names are the keys used in warehouse-data.json ----

    static final class Company { long id; String name; }

    static final class User { long id; String mobile; String password; String name; long companyId; }

    static final class Warehouse { long id; long companyId; String name; boolean isDefault; }

    static final class Spec { long id; String code; String name; }

    static final class Product { long id; String code; String name; List<Spec> specs; }

    static final class Roll {
        long id; long productId; long specId; String dyeLot; String rollNumber; double yards;
        String location; long warehouseId; String key; boolean delivered;
    }

    static final class SalesLine {
        long id; long productId; long specId; long warehouseId; String dyeLot; int pieces; double count;
        double price; List<Long> allocatedRollIds;
        /** Quantity submitted for picking when it differs from count (the app's target); 0 = none, count applies. */
        double submitCount;
        /** roll id -> picked metres, as last saved by sales_order/picking or posted by sales_order/pick. */
        transient LinkedHashMap<Long, Double> picked;
    }

    static final class SalesOrder {
        long id; long companyId; String sn; long clientId; String clientName; String date; String remark;
        long pickerId; long pickAssignedAt; String pickStatus; String status; List<SalesLine> lines;
    }

    /** Inbound or outbound document; partyName is the supplier (inbound) or the client (outbound). */
    static final class Doc {
        long id; long companyId; String sn; String date; long warehouseId; String partyName; String remark;
        List<Long> rollIds;
    }

    static final class Seed {
        List<Company> companies; List<User> users; List<Warehouse> warehouses; List<Product> products;
        List<Roll> rolls; List<SalesOrder> salesOrders; List<Doc> inOrders; List<Doc> outOrders;
        com.google.gson.JsonObject release;
    }

    // ---- state ----

    private final Map<Long, Company> companies = new LinkedHashMap<>();
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<Long, Warehouse> warehouses = new LinkedHashMap<>();
    private final Map<Long, Product> products = new HashMap<>();
    private final Map<Long, Spec> specs = new HashMap<>();
    private final TreeMap<Long, Roll> rolls = new TreeMap<>();
    /** The app release on the update storage (version file fields, APK file name and size). */
    final com.google.gson.JsonObject release;
    private final TreeMap<Long, SalesOrder> orders = new TreeMap<>();
    private final List<Doc> inOrders = new ArrayList<>();
    private final List<Doc> outOrders = new ArrayList<>();
    private final List<Map<String, Object>> transfers = new ArrayList<>();
    private final List<Map<String, Object>> stocktakes = new ArrayList<>();
    private final Map<String, Integer> snSeq = new HashMap<>();
    private long nextId;

    static WarehouseData load() {
        InputStream in = WarehouseData.class.getResourceAsStream("/warehouse-data.json");
        if (in == null) throw new IllegalStateException("classpath resource /warehouse-data.json not found");
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new WarehouseData(new Gson().fromJson(reader, Seed.class));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read /warehouse-data.json", e);
        }
    }

    private WarehouseData(Seed seed) {
        release = seed.release;
        long maxId = 0;
        for (Company c : list(seed.companies)) { c.name = nz(c.name); companies.put(c.id, c); }
        for (User u : list(seed.users)) {
            u.name = nz(u.name); u.mobile = nz(u.mobile); u.password = nz(u.password);
            users.put(u.id, u);
        }
        for (Warehouse w : list(seed.warehouses)) { w.name = nz(w.name); warehouses.put(w.id, w); }
        for (Product p : list(seed.products)) {
            p.code = nz(p.code); p.name = nz(p.name); p.specs = list(p.specs);
            products.put(p.id, p);
            for (Spec s : p.specs) { s.code = nz(s.code); s.name = nz(s.name); specs.put(s.id, s); }
        }
        for (Roll r : list(seed.rolls)) {
            r.dyeLot = nz(r.dyeLot); r.rollNumber = nz(r.rollNumber); r.location = nz(r.location); r.key = nz(r.key);
            rolls.put(r.id, r);
        }
        for (SalesOrder o : list(seed.salesOrders)) {
            o.sn = nz(o.sn); o.clientName = nz(o.clientName); o.date = nz(o.date); o.remark = nz(o.remark);
            o.pickStatus = o.pickStatus == null || o.pickStatus.isBlank() ? PICK_PENDING : o.pickStatus;
            o.status = o.status == null || o.status.isBlank() ? ORDER_WAITING : o.status;
            o.lines = list(o.lines);
            for (SalesLine l : o.lines) {
                l.dyeLot = nz(l.dyeLot);
                l.allocatedRollIds = list(l.allocatedRollIds);
                l.picked = new LinkedHashMap<>();
            }
            orders.put(o.id, o);
            maxId = Math.max(maxId, o.id);
        }
        for (Doc d : list(seed.inOrders)) { normalize(d); inOrders.add(d); maxId = Math.max(maxId, d.id); }
        for (Doc d : list(seed.outOrders)) { normalize(d); outOrders.add(d); maxId = Math.max(maxId, d.id); }
        nextId = maxId + 1;
    }

    private static void normalize(Doc d) {
        d.sn = nz(d.sn); d.date = nz(d.date); d.partyName = nz(d.partyName); d.remark = nz(d.remark);
        d.rollIds = list(d.rollIds);
    }

    // ---- users and companies ----

    User userByMobile(String mobile) {
        for (User u : users.values()) if (u.mobile.equals(mobile)) return u;
        return null;
    }

    User user(long id) {
        return users.get(id);
    }

    String companyName(long id) {
        Company c = companies.get(id);
        return c == null ? "" : c.name;
    }

    // ---- warehouse/list ----

    Map<String, Object> warehouseList(User u) {
        List<Object> list = new ArrayList<>();
        for (Warehouse w : warehouses.values()) {
            if (w.companyId != u.companyId) continue;
            list.add(obj("id", w.id, "name", w.name, "isDefault", w.isDefault));
        }
        return obj("list", list);
    }

    private Warehouse warehouse(User u, long id) {
        Warehouse w = warehouses.get(id);
        if (w == null || w.companyId != u.companyId) throw ApiError.notFound("仓库不存在: " + id);
        return w;
    }

    private String warehouseName(long id) {
        Warehouse w = warehouses.get(id);
        return w == null ? "" : w.name;
    }

    // ---- inventory/list ----

    Map<String, Object> inventory(User u, long warehouseId, String type, long productId, long specId,
                                  int pageNo, int pageSize) {
        Warehouse w = warehouse(u, warehouseId);
        List<Roll> stock = new ArrayList<>();
        for (Roll r : rolls.values()) {
            if (r.warehouseId != w.id || r.delivered) continue;
            if (productId > 0 && r.productId != productId) continue;
            if (specId > 0 && r.specId != specId) continue;
            stock.add(r);
        }
        if ("detail".equals(type)) {
            List<Object> rows = new ArrayList<>();
            for (Roll r : stock) rows.add(stockYard(r));
            return page(rows, pageNo, pageSize);
        }
        if (!"summary".equals(type)) throw ApiError.badRequest("type 只能是 summary 或 detail");
        // One row per product + spec, ordered by product then spec.
        TreeMap<String, Map<String, Object>> groups = new TreeMap<>();
        for (Roll r : stock) {
            String key = String.format("%012d/%012d", r.productId, r.specId);
            Map<String, Object> row = groups.get(key);
            if (row == null) {
                Product p = products.get(r.productId);
                Spec s = specs.get(r.specId);
                row = obj("productId", r.productId, "productCode", p == null ? "" : p.code,
                        "productName", p == null ? "" : p.name, "specId", r.specId,
                        "specCode", s == null ? "" : s.code, "specName", s == null ? "" : s.name,
                        "warehouseId", w.id, "warehouseName", w.name, "piecesStock", 0, "yardsStock", 0.0);
                groups.put(key, row);
            }
            row.put("piecesStock", (Integer) row.get("piecesStock") + 1);
            row.put("yardsStock", round2((Double) row.get("yardsStock") + r.yards));
        }
        return page(new ArrayList<Object>(groups.values()), pageNo, pageSize);
    }

    int stockCount(long warehouseId) {
        int n = 0;
        for (Roll r : rolls.values()) if (r.warehouseId == warehouseId && !r.delivered) n++;
        return n;
    }

    private Map<String, Object> stockYard(Roll r) {
        Product p = products.get(r.productId);
        Spec s = specs.get(r.specId);
        return obj("id", r.id, "productId", r.productId, "productCode", p == null ? "" : p.code,
                "productName", p == null ? "" : p.name, "specId", r.specId, "specCode", s == null ? "" : s.code,
                "specName", s == null ? "" : s.name, "dyeLot", r.dyeLot, "rollNumber", r.rollNumber,
                "warehouseId", r.warehouseId, "warehouseName", warehouseName(r.warehouseId), "yards", r.yards,
                "location", r.location, "delivered", r.delivered, "received", true, "key", r.key);
    }

    // ---- public/roll/info ----

    Map<String, Object> publicRollInfo(String key) {
        Roll r = null;
        for (Roll x : rolls.values()) if (!key.isEmpty() && x.key.equals(key)) { r = x; break; }
        if (r == null) throw ApiError.notFound("未找到该卷: " + key);
        Product p = products.get(r.productId);
        Spec s = specs.get(r.specId);
        Warehouse w = warehouses.get(r.warehouseId);
        String status = r.delivered ? DOC_OUT : (openHolder(r.id) != null ? "已分配" : "在库");
        return obj("key", r.key, "detailYardId", r.id, "companyId", w == null ? 0L : w.companyId,
                "sampleId", r.productId, "sampleCode", p == null ? "" : p.code, "sampleName", p == null ? "" : p.name,
                "specCode", s == null ? "" : s.code, "specName", s == null ? "" : s.name, "dyeLot", r.dyeLot,
                "rollNumber", r.rollNumber, "yards", r.yards, "warehouseName", w == null ? "" : w.name,
                "delivered", r.delivered, "received", true, "status", status);
    }

    // ---- sales orders ----

    /** The open (not yet fully picked) sales order whose lines allocate or hold this roll, if any. */
    private SalesOrder openHolder(long rollId) {
        for (SalesOrder o : orders.values()) {
            if (PICK_DONE.equals(o.pickStatus)) continue;
            for (SalesLine l : o.lines) {
                if (l.allocatedRollIds.contains(rollId) || l.picked.containsKey(rollId)) return o;
            }
        }
        return null;
    }

    private SalesOrder order(User u, long id) {
        SalesOrder o = orders.get(id);
        if (o == null || o.companyId != u.companyId) throw ApiError.notFound("销货单不存在: " + id);
        return o;
    }

    Map<String, Object> listPick(User u, boolean mine, boolean includeUnassigned) {
        List<Object> list = new ArrayList<>();
        for (SalesOrder o : orders.values()) {
            if (o.companyId != u.companyId || PICK_DONE.equals(o.pickStatus)) continue;
            boolean visible = (mine && o.pickerId == u.id) || (includeUnassigned && o.pickerId == 0);
            if (visible) list.add(orderDoc(o));
        }
        return obj("list", list, "total", list.size());
    }

    Map<String, Object> salesOrderInfo(User u, long id) {
        SalesOrder o = order(u, id);
        List<Object> products = new ArrayList<>();
        for (SalesLine l : o.lines) products.add(salesProduct(o, l));
        Map<String, Object> info = obj("id", o.id, "sn", o.sn, "clientId", o.clientId, "clientName", o.clientName,
                "date", o.date, "remark", o.remark, "pickStatus", o.pickStatus, "pickerId", o.pickerId,
                "pickerName", pickerName(o), "pickAssignedAt", o.pickAssignedAt, "status", o.status,
                "products", products);
        return obj("info", info);
    }

    Map<String, Object> detailYardList(User u, long salesProductId) {
        for (SalesOrder o : orders.values()) {
            if (o.companyId != u.companyId) continue;
            for (SalesLine l : o.lines) {
                if (l.id != salesProductId) continue;
                List<Object> list = lineYards(o, l);
                return obj("list", list, "total", list.size());
            }
        }
        throw ApiError.notFound("销货商品行不存在: " + salesProductId);
    }

    /** Allocated rolls of a line followed by any other rolls picked for it. */
    private List<Object> lineYards(SalesOrder o, SalesLine l) {
        List<Object> out = new ArrayList<>();
        Set<Long> ids = new java.util.LinkedHashSet<>(l.allocatedRollIds);
        ids.addAll(l.picked.keySet());
        for (long id : ids) {
            Roll r = rolls.get(id);
            if (r == null) continue;
            Double picked = l.picked.get(id);
            Spec s = specs.get(r.specId);
            out.add(obj("id", r.id, "warehouseId", r.warehouseId, "salesProductId", l.id, "salesOrderId", o.id,
                    "rollNumber", r.rollNumber, "specId", r.specId, "specName", s == null ? "" : s.name,
                    "dyeLot", r.dyeLot, "yards", picked != null ? picked : r.yards, "location", r.location,
                    "isInput", picked != null, "delivered", r.delivered));
        }
        return out;
    }

    private Map<String, Object> salesProduct(SalesOrder o, SalesLine l) {
        Product p = products.get(l.productId);
        Spec s = specs.get(l.specId);
        return obj("id", l.id, "salesOrderId", o.id, "sampleId", l.productId, "cover", "",
                "code", p == null ? "" : p.code, "name", p == null ? "" : p.name, "specId", l.specId,
                "specCode", s == null ? "" : s.code, "specName", s == null ? "" : s.name,
                "submitCount", l.submitCount, "pieces", l.pieces, "count", l.count, "unit", "米",
                "price", l.price, "amount", round2(l.price * l.count), "warehouseId", l.warehouseId,
                "dyeLot", l.dyeLot, "detailYardList", lineYards(o, l));
    }

    /** A pick-list row is the order's header: no lines and no totals (the app fills those from sales_order/getInfo). */
    private Map<String, Object> orderDoc(SalesOrder o) {
        String wh = o.lines.isEmpty() ? "" : warehouseName(o.lines.get(0).warehouseId);
        return obj("id", o.id, "sn", o.sn, "date", o.date, "deliveryDate", "", "receiptDate", "",
                "warehouseName", wh, "clientName", o.clientName, "supplierName", "", "pickStatus", o.pickStatus,
                "pickerId", o.pickerId, "pickerName", pickerName(o), "pickAssignedAt", o.pickAssignedAt,
                "status", o.status);
    }

    private String pickerName(SalesOrder o) {
        User p = users.get(o.pickerId);
        return p == null ? "" : p.name;
    }

    /**
     * sales_order/picking (isFinal false: the posted rolls replace the saved pick) and
     * sales_order/pick (isFinal true: the posted rolls are shipped and the order is closed).
     * Body: {id, productList: [{id: salesProductId, detailYardList: [{id: rollId, yards, ...}]}]}.
     */
    Map<String, Object> submitPick(User u, JsonObject body, boolean isFinal) {
        SalesOrder o = order(u, lng(body, "id"));
        if (PICK_DONE.equals(o.pickStatus)) throw ApiError.fail(500, "该销货单已配货完成: " + o.sn);
        if (o.pickerId > 0 && o.pickerId != u.id) {
            throw ApiError.fail(500, "该销货单已分配给其他配货员: " + pickerName(o));
        }
        JsonArray items = arr(body, "productList");
        if (items == null) throw ApiError.badRequest("缺少 productList");
        Map<Long, LinkedHashMap<Long, Double>> next = new HashMap<>();
        Set<Long> seen = new HashSet<>();
        int pieces = 0;
        double count = 0;
        for (JsonElement el : items) {
            JsonObject item = asObject(el, "productList");
            long lineId = lng(item, "id");
            SalesLine line = null;
            for (SalesLine l : o.lines) if (l.id == lineId) line = l;
            if (line == null) throw ApiError.badRequest("销货单中没有该商品行: " + lineId);
            LinkedHashMap<Long, Double> picks = next.computeIfAbsent(line.id, k -> new LinkedHashMap<>());
            JsonArray yards = arr(item, "detailYardList");
            if (yards == null) continue;
            for (JsonElement ye : yards) {
                JsonObject d = asObject(ye, "detailYardList");
                Roll r = companyRoll(u, lng(d, "id"));
                if (!seen.add(r.id)) throw ApiError.badRequest("卷重复提交: " + r.rollNumber);
                if (r.delivered) throw ApiError.fail(500, "卷已出库: " + r.rollNumber);
                if (r.productId != line.productId || (line.specId > 0 && r.specId != line.specId)) {
                    throw ApiError.fail(500, "卷 " + r.rollNumber + " 与商品行的款号/规格不符");
                }
                SalesOrder holder = openHolder(r.id);
                if (holder != null && holder != o) {
                    throw ApiError.fail(500, "卷 " + r.rollNumber + " 已分配给销货单 " + holder.sn);
                }
                double y = dbl(d, "yards");
                if (y <= 0) throw ApiError.badRequest("卷数量为空: " + r.rollNumber);
                picks.put(r.id, y);
                pieces++;
                count += y;
            }
        }
        if (isFinal && pieces == 0) throw ApiError.badRequest("没有可提交的卷");
        for (SalesLine l : o.lines) l.picked = next.getOrDefault(l.id, new LinkedHashMap<>());
        if (o.pickerId == 0) {
            o.pickerId = u.id;
            o.pickAssignedAt = System.currentTimeMillis();
        }
        if (isFinal) {
            for (SalesLine l : o.lines) for (long id : l.picked.keySet()) rolls.get(id).delivered = true;
            o.pickStatus = PICK_DONE;
            o.status = ORDER_SHIPPED;
        } else {
            o.pickStatus = PICK_PICKING;
        }
        return obj("id", o.id, "sn", o.sn, "pickStatus", o.pickStatus, "status", o.status,
                "pieces", pieces, "count", round2(count));
    }

    private Roll companyRoll(User u, long id) {
        Roll r = rolls.get(id);
        Warehouse w = r == null ? null : warehouses.get(r.warehouseId);
        if (w == null || w.companyId != u.companyId) throw ApiError.badRequest("卷不存在: " + id);
        return r;
    }

    // ---- in_order / out_order ----

    Map<String, Object> listDocs(User u, boolean inbound, int pageNo, int pageSize) {
        List<Object> rows = new ArrayList<>();
        List<Doc> docs = new ArrayList<>(inbound ? inOrders : outOrders);
        docs.sort(Comparator.comparingLong((Doc d) -> d.id).reversed());
        for (Doc d : docs) if (d.companyId == u.companyId) rows.add(docJson(d, inbound));
        return page(rows, pageNo, pageSize);
    }

    private Map<String, Object> docJson(Doc d, boolean inbound) {
        // Rolls grouped into one line per product + spec, in the order they first appear.
        LinkedHashMap<String, List<Roll>> groups = new LinkedHashMap<>();
        for (long id : d.rollIds) {
            Roll r = rolls.get(id);
            if (r != null) groups.computeIfAbsent(r.productId + "/" + r.specId, k -> new ArrayList<>()).add(r);
        }
        List<Object> lines = new ArrayList<>();
        int totalPieces = 0;
        double totalCount = 0;
        int lineNo = 0;
        for (List<Roll> group : groups.values()) {
            long lineId = d.id * 100 + (++lineNo);
            Roll first = group.get(0);
            Product p = products.get(first.productId);
            Spec s = specs.get(first.specId);
            double count = 0;
            boolean oneLot = true;
            List<Object> yards = new ArrayList<>();
            for (Roll r : group) {
                count += r.yards;
                oneLot &= r.dyeLot.equals(first.dyeLot);
                yards.add(obj("id", r.id, "warehouseId", d.warehouseId, "salesProductId", lineId, "salesOrderId", 0L,
                        "rollNumber", r.rollNumber, "specId", r.specId, "specName", s == null ? "" : s.name,
                        "dyeLot", r.dyeLot, "yards", r.yards, "location", r.location, "isInput", true,
                        "delivered", r.delivered));
            }
            lines.add(obj("id", lineId, "salesOrderId", 0L, "sampleId", first.productId, "cover", "",
                    "code", p == null ? "" : p.code, "name", p == null ? "" : p.name, "specId", first.specId,
                    "specCode", s == null ? "" : s.code, "specName", s == null ? "" : s.name,
                    "submitCount", round2(count), "pieces", group.size(), "count", round2(count), "unit", "米",
                    "price", 0.0, "amount", 0.0, "warehouseId", d.warehouseId, "dyeLot", oneLot ? first.dyeLot : "",
                    "detailYardList", yards));
            totalPieces += group.size();
            totalCount += count;
        }
        return obj("id", d.id, "sn", d.sn, "date", d.date, "deliveryDate", inbound ? "" : d.date,
                "receiptDate", inbound ? d.date : "", "warehouseName", warehouseName(d.warehouseId),
                "clientName", inbound ? "" : d.partyName, "supplierName", inbound ? d.partyName : "",
                "totalPieces", totalPieces, "totalCount", round2(totalCount), "productList", lines,
                "pickStatus", "", "pickerId", 0L, "pickerName", "", "pickAssignedAt", 0L,
                "status", inbound ? DOC_IN : DOC_OUT, "remark", d.remark);
    }

    /**
     * out_order/add body (StocktakeRepository.submitOutbound): {warehouseId, warehouseName, date,
     * deliveryDate, remark, productList (same as itemList): [{sampleId, specId, pieces, count,
     * detailYardList: [{id, ...}]}]}. The listed rolls become delivered.
     */
    Map<String, Object> addOutOrder(User u, JsonObject body) {
        Warehouse w = warehouse(u, lng(body, "warehouseId"));
        JsonArray lines = arr(body, "productList");
        if (lines == null || lines.isEmpty()) lines = arr(body, "itemList");
        if (lines == null || lines.isEmpty()) throw ApiError.badRequest("出库单没有商品");
        List<Roll> chosen = resolveRolls(lines, w);
        Doc d = new Doc();
        d.id = nextId++;
        d.companyId = u.companyId;
        d.sn = nextSn("CK");
        d.date = firstNonBlank(str(body, "deliveryDate"), str(body, "date"), today());
        d.warehouseId = w.id;
        d.partyName = str(body, "clientName");
        d.remark = str(body, "remark");
        d.rollIds = new ArrayList<>();
        double count = 0;
        for (Roll r : chosen) {
            r.delivered = true;
            d.rollIds.add(r.id);
            count += r.yards;
        }
        outOrders.add(d);
        return obj("id", d.id, "sn", d.sn, "totalPieces", chosen.size(), "totalCount", round2(count));
    }

    /**
     * transfer_order/add body (StocktakeRepository.submitTransfer): {fromWarehouseId, toWarehouseId,
     * date, remark, productList: [{sampleId, specId, pieces, count, ...}]}. The app sends no roll ids
     * here, so per line `pieces` in-stock rolls of that product/spec are moved (rolls not held by an
     * open sales order first, then lowest id); a detailYardList, if sent, names the rolls instead.
     */
    Map<String, Object> addTransfer(User u, JsonObject body) {
        Warehouse from = warehouse(u, lng(body, "fromWarehouseId"));
        Warehouse to = warehouse(u, lng(body, "toWarehouseId"));
        if (from.id == to.id) throw ApiError.badRequest("调出和调入仓库不能相同");
        JsonArray lines = arr(body, "productList");
        if (lines == null || lines.isEmpty()) throw ApiError.badRequest("调拨单没有商品");
        List<Roll> chosen = resolveRolls(lines, from);
        List<Long> ids = new ArrayList<>();
        for (Roll r : chosen) {
            r.warehouseId = to.id;
            ids.add(r.id);
        }
        Map<String, Object> t = obj("id", nextId++, "sn", nextSn("DB"), "companyId", u.companyId,
                "fromWarehouseId", from.id, "toWarehouseId", to.id,
                "date", firstNonBlank(str(body, "date"), today()), "remark", str(body, "remark"),
                "operatorId", u.id, "rollIds", ids);
        transfers.add(t);
        return obj("id", t.get("id"), "sn", t.get("sn"), "totalPieces", ids.size());
    }

    private List<Roll> resolveRolls(JsonArray lines, Warehouse w) {
        List<Roll> out = new ArrayList<>();
        Set<Long> taken = new HashSet<>();
        for (JsonElement el : lines) {
            JsonObject line = asObject(el, "productList");
            JsonArray yards = arr(line, "detailYardList");
            if (yards != null && !yards.isEmpty()) {
                for (JsonElement ye : yards) {
                    long id = lng(asObject(ye, "detailYardList"), "id");
                    Roll r = rolls.get(id);
                    if (r == null || r.warehouseId != w.id) {
                        throw ApiError.fail(500, "卷不在" + w.name + ": " + (r == null ? String.valueOf(id) : r.rollNumber));
                    }
                    if (r.delivered) throw ApiError.fail(500, "卷已出库: " + r.rollNumber);
                    if (!taken.add(r.id)) throw ApiError.badRequest("卷重复提交: " + r.rollNumber);
                    out.add(r);
                }
                continue;
            }
            long productId = lng(line, "sampleId");
            if (productId <= 0) productId = lng(line, "productId");
            long specId = lng(line, "specId");
            int pieces = (int) lng(line, "pieces");
            if (productId <= 0 || pieces <= 0) throw ApiError.badRequest("商品行缺少 sampleId 或 pieces");
            List<Roll> candidates = new ArrayList<>();
            for (Roll r : rolls.values()) {
                if (r.warehouseId == w.id && !r.delivered && r.productId == productId
                        && (specId <= 0 || r.specId == specId) && !taken.contains(r.id)) candidates.add(r);
            }
            candidates.sort(Comparator.comparing((Roll r) -> openHolder(r.id) != null).thenComparingLong(r -> r.id));
            if (candidates.size() < pieces) {
                Product p = products.get(productId);
                Spec s = specs.get(specId);
                throw ApiError.fail(500, "库存不足: " + (p == null ? productId : p.code) + (s == null ? "" : " " + s.name)
                        + "（需 " + pieces + " 匹，" + w.name + "现有 " + candidates.size() + " 匹）");
            }
            for (Roll r : candidates.subList(0, pieces)) {
                taken.add(r.id);
                out.add(r);
            }
        }
        return out;
    }

    // ---- stocktake/add ----

    /** Body (StocktakeRepository.submitStocktake): {warehouseId, date, remark, itemList: [...]}. Recorded only. */
    Map<String, Object> addStocktake(User u, JsonObject body) {
        Warehouse w = warehouse(u, lng(body, "warehouseId"));
        JsonArray items = arr(body, "itemList");
        if (items == null) throw ApiError.badRequest("缺少 itemList");
        List<Map<String, Object>> lines = new ArrayList<>();
        for (JsonElement el : items) {
            JsonObject it = asObject(el, "itemList");
            lines.add(obj("sampleId", lng(it, "sampleId"), "code", str(it, "code"), "name", str(it, "name"),
                    "specId", lng(it, "specId"), "specCode", str(it, "specCode"), "specName", str(it, "specName"),
                    "systemQty", dbl(it, "systemQty"), "systemPcs", (int) lng(it, "systemPcs"),
                    "actualQty", dbl(it, "actualQty"), "actualPcs", (int) lng(it, "actualPcs"),
                    "diffQty", dbl(it, "diffQty"), "diffPcs", (int) lng(it, "diffPcs"), "remark", str(it, "remark")));
        }
        Map<String, Object> record = obj("id", nextId++, "sn", nextSn("PD"), "companyId", u.companyId,
                "warehouseId", w.id, "warehouseName", w.name, "date", firstNonBlank(str(body, "date"), today()),
                "remark", str(body, "remark"), "operatorId", u.id, "operatorName", u.name,
                "createdAt", System.currentTimeMillis(), "itemList", lines);
        stocktakes.add(record);
        return obj("id", record.get("id"), "sn", record.get("sn"), "lines", lines.size());
    }

    /** Copies of the recorded stocktakes, oldest first. */
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> stocktakes() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> s : stocktakes) {
            Map<String, Object> copy = new LinkedHashMap<>(s);
            List<Map<String, Object>> lines = new ArrayList<>();
            for (Object line : (List<?>) s.get("itemList")) lines.add(new LinkedHashMap<>((Map<String, Object>) line));
            copy.put("itemList", lines);
            out.add(copy);
        }
        return out;
    }

    // ---- helpers ----

    private String nextSn(String prefix) {
        int n = snSeq.merge(prefix, 1, Integer::sum);
        return prefix + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + String.format("%03d", n);
    }

    private static String today() {
        return LocalDate.now().toString();
    }

    static Map<String, Object> page(List<Object> all, int pageNo, int pageSize) {
        int from = (int) Math.min((long) (pageNo - 1) * pageSize, all.size());
        int to = Math.min(from + pageSize, all.size());
        return obj("list", new ArrayList<>(all.subList(from, to)), "total", all.size());
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static double round2(double v) {
        return Math.round(v * 100.0) / 100.0;
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static <T> List<T> list(List<T> l) {
        return l == null ? new ArrayList<>() : l;
    }

    private static String firstNonBlank(String... values) {
        for (String v : values) if (v != null && !v.isBlank()) return v;
        return "";
    }

    private static JsonObject asObject(JsonElement el, String where) {
        if (el == null || !el.isJsonObject()) throw ApiError.badRequest(where + " 的元素必须是对象");
        return el.getAsJsonObject();
    }

    static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : null;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    static long lng(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonPrimitive()) return 0;
        try {
            return e.getAsBigDecimal().longValue();
        } catch (NumberFormatException ex) {
            throw ApiError.badRequest("字段 " + key + " 不是数字");
        }
    }

    static double dbl(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonPrimitive()) return 0;
        try {
            return e.getAsDouble();
        } catch (NumberFormatException ex) {
            throw ApiError.badRequest("字段 " + key + " 不是数字");
        }
    }
}
