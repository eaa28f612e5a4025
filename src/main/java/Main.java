/**
 * Needs exactly eight arguments, else prints a usage line and stops; otherwise passes them, in
 * order, to Creater.generate.
 */
public class Main {

    public static void main(String[] args) {
        if (args.length != 8) {
            System.out.println("Usage: folder vorlage name lehrjahr startweek endweek year username");
            return;
        }
        new Creater().generate(args[0], args[1], args[2], args[3], args[4], args[5], args[6], args[7]);
    }
}
