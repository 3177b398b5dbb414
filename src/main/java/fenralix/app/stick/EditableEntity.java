package fenralix.app.stick;

public class EditableEntity {
}
