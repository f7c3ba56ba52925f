/*
 * Orders the nodes of a directed graph so each node comes after the nodes that feed it, split into
 * groups of connected nodes. Edges are kept in an adjacency map that preserves insertion order.
 * groupSort takes strongly connected components from an iterative Tarjan pass and collapses them
 * into an acyclic graph. It then joins components linked in either direction with a union-find
 * array and runs Kahn's topological sort over the acyclic graph. Ties are broken by insertion
 * order everywhere, so the same edges added in the same order give the same groups and order.
 */
package kd.fi.cal.business.autosort.graphmodel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 成本域有向图：边 s→t 表示成本域 s 的成本供给成本域 t（s 须先于 t 计算）。
 * groupSort 把图按连通关系分组，组内按计算顺序排列：供给方在前，被供给方在后；
 * 互相供给（环）的成本域排在一起，按加入图的先后排列。
 */
public class GraphNodeManager<T> {

    /** 节点及其后继（按加入顺序） */
    private final Map<T, Set<T>> nextNodes = new LinkedHashMap<>(16);

    /**
     * 加入一条边：from 供给 to
     */
    public void addVector(T from, T to) {
        // Adding the target as a key too means a node with no outgoing edges still appears in the
        // graph. Repeated edges collapse in the set.
        nextNodes.computeIfAbsent(from, k -> new LinkedHashSet<>(4)).add(to);
        nextNodes.computeIfAbsent(to, k -> new LinkedHashSet<>(4));
    }

    /**
     * 分组排序
     *
     * @return 组号(从1开始) -> 组内按计算顺序排列的节点
     */
    public Map<Integer, List<T>> groupSort() {
        // Tarjan emits components in reverse topological order; the order is rebuilt below from
        // the edges and insertion positions.
        List<List<T>> components = getStrongComponents();
        Map<T, Integer> compOf = new HashMap<>(nextNodes.size());
        for (int i = 0; i < components.size(); i++) {
            for (T node : components.get(i)) {
                compOf.put(node, i);
            }
        }
        // 强连通分量缩点后的有向无环图，及其无向连通分组
        int size = components.size();
        // Successor components, indexed by component number, with edges inside a component left
        // out.
        List<Set<Integer>> compNext = new ArrayList<>(size);
        // Counts distinct incoming component edges; Kahn's loop releases a component when its
        // count reaches zero.
        int[] inDegree = new int[size];
        // Union-find parent array over component indexes; each index starts as its own root.
        int[] groupOf = new int[size];
        for (int i = 0; i < size; i++) {
            compNext.add(new LinkedHashSet<>(4));
            groupOf[i] = i;
        }
        for (Map.Entry<T, Set<T>> entry : nextNodes.entrySet()) {
            int from = compOf.get(entry.getKey());
            for (T to : entry.getValue()) {
                int toComp = compOf.get(to);
                // Edges inside one component are skipped. add returns false for a component edge
                // already seen, so each distinct edge raises inDegree once.
                if (from != toComp && compNext.get(from).add(toComp)) {
                    inDegree[toComp]++;
                }
                // Union runs for every edge, so components joined through any edge, in either
                // direction, share a group.
                union(groupOf, from, toComp);
            }
        }
        // 按分量首个节点的加入顺序做拓扑排序，结果稳定
        List<Integer> compOrder = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            compOrder.add(i);
        }
        Map<T, Integer> position = new HashMap<>(nextNodes.size());
        for (T node : nextNodes.keySet()) {
            position.put(node, position.size());
        }
        // Each component's first node has its lowest insertion index, so components are ranked by
        // their earliest node. Example: nodes added in the order A, B, C with components {C} and
        // {A, B} gives {A, B} first, then {C}.
        compOrder.sort((a, b) -> Integer.compare(position.get(components.get(a).get(0)),
                position.get(components.get(b).get(0))));
        // Seeds the queue with source components in that order; components released later join the
        // queue in the order their last predecessor finishes.
        Deque<Integer> ready = new ArrayDeque<>(size);
        for (Integer comp : compOrder) {
            if (inDegree[comp] == 0) {
                ready.add(comp);
            }
        }
        Map<Integer, Integer> groupNo = new HashMap<>(16);
        Map<Integer, List<T>> result = new LinkedHashMap<>(16);
        while (!ready.isEmpty()) {
            int comp = ready.poll();
            int root = find(groupOf, comp);
            // Groups are numbered from 1 in the order their root is first polled. Example: A→B is
            // added before X→Y, so A opens group 1, X opens group 2, and B later joins group 1.
            Integer no = groupNo.computeIfAbsent(root, k -> groupNo.size() + 1);
            // Within a group, components are appended in topological order, and the nodes of a
            // cycle stay together in insertion order.
            result.computeIfAbsent(no, k -> new ArrayList<>(16)).addAll(components.get(comp));
            for (Integer next : compNext.get(comp)) {
                if (--inDegree[next] == 0) {
                    ready.add(next);
                }
            }
        }
        return result;
    }

    /**
     * 强连通分量（Tarjan，非递归），分量内节点按加入图的先后排列
     */
    private List<List<T>> getStrongComponents() {
        // Nodes are given indexes in insertion order, and adjacency becomes int arrays so the
        // search works on indexes alone.
        List<T> nodes = new ArrayList<>(nextNodes.keySet());
        Map<T, Integer> indexOf = new HashMap<>(nodes.size());
        for (int i = 0; i < nodes.size(); i++) {
            indexOf.put(nodes.get(i), i);
        }
        int n = nodes.size();
        List<int[]> next = new ArrayList<>(n);
        for (T node : nodes) {
            next.add(nextNodes.get(node).stream().mapToInt(indexOf::get).toArray());
        }
        int[] order = new int[n];
        int[] low = new int[n];
        boolean[] onStack = new boolean[n];
        Arrays.fill(order, -1);
        Deque<Integer> stack = new ArrayDeque<>(n);
        List<List<T>> components = new ArrayList<>(n);
        int counter = 0;
        for (int start = 0; start < n; start++) {
            if (order[start] >= 0) {
                continue;
            }
            // An explicit stack of {node, next edge cursor} frames replaces recursion, so long
            // chains cannot overflow the thread stack.
            Deque<int[]> work = new ArrayDeque<>();
            work.push(new int[] {start, 0});
            order[start] = low[start] = counter++;
            stack.push(start);
            onStack[start] = true;
            while (!work.isEmpty()) {
                int[] frame = work.peek();
                int v = frame[0];
                // frame[1]++ advances the cursor, so when this frame is on top again it resumes at
                // its next edge.
                if (frame[1] < next.get(v).length) {
                    int w = next.get(v)[frame[1]++];
                    if (order[w] < 0) {
                        order[w] = low[w] = counter++;
                        stack.push(w);
                        onStack[w] = true;
                        work.push(new int[] {w, 0});
                    } else if (onStack[w]) {
                        // An edge to a node still on the stack points inside the current
                        // component, so that node's discovery order can lower v's low link.
                        low[v] = Math.min(low[v], order[w]);
                    }
                    continue;
                }
                // All edges of v are done. Popping its frame and passing low[v] to its parent does
                // what the return of a recursive call does.
                work.pop();
                if (!work.isEmpty()) {
                    int parent = work.peek()[0];
                    low[parent] = Math.min(low[parent], low[v]);
                }
                // v is a component root; everything above it on the node stack, and v itself,
                // forms the component.
                if (low[v] == order[v]) {
                    List<Integer> member = new ArrayList<>(4);
                    int w;
                    do {
                        w = stack.pop();
                        onStack[w] = false;
                        member.add(w);
                    } while (w != v);
                    // Nodes are sorted by index so a component lists its nodes in insertion order,
                    // whatever order the search found them in.
                    member.sort(Integer::compare);
                    List<T> component = new ArrayList<>(member.size());
                    for (Integer index : member) {
                        component.add(nodes.get(index));
                    }
                    components.add(component);
                }
            }
        }
        return components;
    }

    /**
     * Finds the root with path halving: each visited node is relinked to its grandparent as the
     * walk goes up.
     */
    private static int find(int[] parent, int i) {
        while (parent[i] != i) {
            parent[i] = parent[parent[i]];
            i = parent[i];
        }
        return i;
    }

    private static void union(int[] parent, int a, int b) {
        int ra = find(parent, a);
        int rb = find(parent, b);
        if (ra != rb) {
            // The smaller index always becomes the root, so a group's root is its lowest component
            // index.
            parent[Math.max(ra, rb)] = Math.min(ra, rb);
        }
    }
}
