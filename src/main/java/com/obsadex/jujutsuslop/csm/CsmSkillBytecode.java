/*
 * Reads a class's bytecode with ASM and scans its methods named execute for skill ids. assignments
 * runs a source data-flow analysis to find every constant value that can reach a CompoundTag
 * (String, double) call whose key is the literal "skill". dispatch walks the instructions linearly
 * to map each skill id to the procedure class it calls. It finds the local that holds the skill
 * read from the tag, then matches equality checks of that local against constants. Both keep only
 * whole ids from 100 to 99999 and return them sorted.
 */
package com.obsadex.jujutsuslop.csm;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.Frame;
import org.objectweb.asm.tree.analysis.SourceInterpreter;
import org.objectweb.asm.tree.analysis.SourceValue;

/** Static scans of mod procedure bytecode for skill ids. */
final class CsmSkillBytecode {
    /**
     * Converts a dotted class name to a resource path and returns null when the loader has no such
     * resource; debug info and stack frames are skipped because neither scan uses them.
     */
    static ClassNode read(String name, ClassLoader loader) throws Exception {
        try (InputStream in = loader.getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) return null;
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            return node;
        }
    }

    /**
     * At each matching call, the key is second from the top of the analysed stack and the value is
     * on top; frames are null for unreachable instructions, which are skipped.
     */
    static Set<Integer> assignments(ClassNode node) throws AnalyzerException {
        Set<Integer> result = new TreeSet<>();
        for (MethodNode method : node.methods) {
            if (!method.name.equals("execute")) continue;
            Frame<SourceValue>[] frames = new Analyzer<>(new SourceInterpreter()).analyze(node.name, method);
            for (int i = 0; i < method.instructions.size(); i++) {
                AbstractInsnNode insn = method.instructions.get(i);
                if (insn instanceof MethodInsnNode call && call.desc.equals("(Ljava/lang/String;D)V")
                        && call.owner.equals("net/minecraft/nbt/CompoundTag") && frames[i] != null) {
                    Frame<SourceValue> frame = frames[i];
                    if (literal(frame.getStack(frame.getStackSize() - 2), "skill")) {
                        for (double value : numbers(frame.getStack(frame.getStackSize() - 1), method, frames, new HashSet<>())) {
                            // Drops fractional and out-of-range values; 105.0 is kept as 105,
                            // while 12.0 and 105.5 are dropped.
                            if (value >= 100 && value <= 99999 && value == Math.floor(value)) result.add((int) value);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * True only when the value has exactly one source and it is an LDC of the text; a key that can
     * come from two branches fails even if both are "skill".
     */
    private static boolean literal(SourceValue value, String text) {
        if (value.insns.size() == 1) {
            Object o = value.insns.iterator().next();
            if (o instanceof LdcInsnNode ldc && text.equals(ldc.cst)) return true;
        }
        return false;
    }

    /**
     * Collects every constant a value may hold by walking its source instructions. Constants are
     * added, loads follow the sources of the local, and add/subtract combine both operands. Casts
     * and Math.round pass their operand through, and any other producer adds nothing. For "skill"
     * set to 100.0 + 5 this yields {105.0}.
     */
    private static Set<Double> numbers(SourceValue value, MethodNode method, Frame<SourceValue>[] frames, Set<AbstractInsnNode> visiting) {
        Set<Double> result = new HashSet<>();
        for (AbstractInsnNode insn : value.insns) {
            if (!visiting.add(insn)) continue;  // skip instructions already on the recursion path
            int index = method.instructions.indexOf(insn);
            Frame<SourceValue> frame = frames[index];
            int op = insn.getOpcode();
            if (insn instanceof LdcInsnNode ldc && ldc.cst instanceof Number n) result.add(n.doubleValue());
            else if ((op == Opcodes.BIPUSH || op == Opcodes.SIPUSH) && insn instanceof IntInsnNode push) result.add((double) push.operand);
            else if (op == Opcodes.DCONST_0 || op == Opcodes.DCONST_1) result.add((double) (op - Opcodes.DCONST_0));
            else if (frame != null && insn instanceof VarInsnNode variable) {
                // Loads take the local as it was before the instruction; for any other variable
                // instruction the value on top of the stack is followed.
                SourceValue input = op == Opcodes.DLOAD || op == Opcodes.LLOAD || op == Opcodes.ILOAD
                        ? frame.getLocal(variable.var) : frame.getStack(frame.getStackSize() - 1);
                result.addAll(numbers(input, method, frames, visiting));
            } else if (frame != null && (op == Opcodes.DADD || op == Opcodes.DSUB)) {
                Set<Double> leftValues = numbers(frame.getStack(frame.getStackSize() - 2), method, frames, visiting);
                Set<Double> rightValues = numbers(frame.getStack(frame.getStackSize() - 1), method, frames, visiting);
                for (double left : leftValues) {
                    for (double right : rightValues) {
                        // Once 256 values are collected, further sums are dropped, which bounds
                        // the blow-up from nested additions.
                        if (result.size() < 256) result.add(op == Opcodes.DADD ? left + right : left - right);
                    }
                }
            } else if (frame != null && (op == Opcodes.I2D || op == Opcodes.D2L || op == Opcodes.L2D
                    || (insn instanceof MethodInsnNode call && call.owner.equals("java/lang/Math") && call.name.equals("round")))) {
                result.addAll(numbers(frame.getStack(frame.getStackSize() - 1), method, frames, visiting));
            }
            // Leaving the recursion path lets the same instruction be reached again through
            // another branch, while still blocking cycles through loops.
            visiting.remove(insn);
        }
        return result;
    }

    /**
     * Recognises a tag read of "skill", an optional subtraction of a double constant, an optional
     * Math.round with L2D, and then DSTORE, which records the local and offset. A later load,
     * constant, compare and IFNE guards code up to the branch label that runs when the values are
     * equal. There the first static execute in a non-CursedTechnique jujutsucraft procedure class
     * is mapped. For round(skill - 2000) compared with 5.0, the id is 2005.
     */
    static Map<Integer, String> dispatch(ClassNode node) {
        Map<Integer, String> result = new TreeMap<>();
        for (MethodNode method : node.methods) {
            if (!method.name.equals("execute")) continue;
            int slot = -1;
            int offset = 0;
            Iterator<AbstractInsnNode> iterator = method.instructions.iterator();
            while (iterator.hasNext()) {
                AbstractInsnNode insn = iterator.next();
                // Find the local that holds the (optionally offset and rounded) "skill" value.
                if (insn instanceof MethodInsnNode call && call.owner.equals("net/minecraft/nbt/CompoundTag")
                        && call.desc.equals("(Ljava/lang/String;)D")
                        && previous(insn) instanceof LdcInsnNode key && "skill".equals(key.cst)) {
                    AbstractInsnNode cursor = next(insn);
                    int base = 0;
                    // The constant must be a Double directly followed by DSUB; any other shape
                    // leaves the offset at 0.
                    if (cursor instanceof LdcInsnNode ldc && ldc.cst instanceof Double d
                            && next(cursor) != null && next(cursor).getOpcode() == Opcodes.DSUB) {
                        base = d.intValue();
                        cursor = next(next(cursor));
                    }
                    if (cursor instanceof MethodInsnNode round && round.owner.equals("java/lang/Math") && round.name.equals("round")) {
                        cursor = next(cursor);
                        if (cursor != null && cursor.getOpcode() == Opcodes.L2D) cursor = next(cursor);
                    }
                    if (cursor instanceof VarInsnNode store && store.getOpcode() == Opcodes.DSTORE) {
                        slot = store.var;
                        offset = base;
                    }
                }
                // Comparisons of that local against a constant guard the procedure call for that skill id.
                if (insn instanceof VarInsnNode load && load.getOpcode() == Opcodes.DLOAD && load.var == slot) {
                    AbstractInsnNode constant = next(insn);
                    if (constant instanceof LdcInsnNode ldc && ldc.cst instanceof Double value
                            && next(constant) != null
                            && (next(constant).getOpcode() == Opcodes.DCMPL || next(constant).getOpcode() == Opcodes.DCMPG)
                            && next(next(constant)) instanceof JumpInsnNode branch && branch.getOpcode() == Opcodes.IFNE) {
                        int id = value.intValue() + offset;
                        // The constant itself must be whole, and the id after adding the offset
                        // must fall in 100 to 99999.
                        if (value == Math.floor(value) && id >= 100 && id <= 99999) {
                            for (AbstractInsnNode cursor = branch.getNext(); cursor != null && cursor != branch.label; cursor = cursor.getNext()) {
                                if (cursor instanceof MethodInsnNode target && target.getOpcode() == Opcodes.INVOKESTATIC
                                        && target.name.equals("execute") && target.owner.startsWith("net/mcreator/jujutsucraft/procedures/")
                                        && !target.owner.substring(target.owner.lastIndexOf('/') + 1).startsWith("CursedTechnique")) {
                                    // putIfAbsent keeps the first procedure found for an id.
                                    result.putIfAbsent(id, target.owner);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Skips labels, line numbers and frames, whose opcode is -1, and returns null past the last
     * instruction.
     */
    private static AbstractInsnNode next(AbstractInsnNode node) {
        do { node = node.getNext(); } while (node != null && node.getOpcode() < 0);
        return node;
    }

    private static AbstractInsnNode previous(AbstractInsnNode node) {
        do { node = node.getPrevious(); } while (node != null && node.getOpcode() < 0);
        return node;
    }

    private CsmSkillBytecode() {}
}
