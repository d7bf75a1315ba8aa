package unnamed;

public class ReceiptService {
}
