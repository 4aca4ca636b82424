import { Book } from './model/Book';
import { formatPages, totalPages } from './utils/BookUtils';

export class Library {
  books: Book[] = [];

  addBook(book: Book): void {
    this.books.push(book);
  }

  summary(): string {
    let total = totalPages(this.books);
    let text = formatPages(total);
    
    return text;
  }
}
